/*
 * Turns a LatLng passed in an Intent into postal address parts by reverse geocoding, and hands
 * them back through a ResultReceiver that the caller also passes in the Intent. onHandleIntent
 * runs on the IntentService worker thread. It stores the receiver in a field, asks Geocoder for at
 * most one match, and then calls sendResult once per match, or once with result code 1 when there
 * is no match. sendResult is the only reader of the receiver field, so it depends on
 * onHandleIntent having set that field first.
 */
package com.fenmemex.taximeter;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class FetchAddressIntentService extends IntentService {

    /**
     * Replaced from each incoming Intent before any result is sent; if the Intent carries no
     * receiver, results are dropped without notice.
     */
    private ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("");
    }

    private void sendResult(int resultCode, String resultData, String locName, String address, String road, String postalCode, String city) {

        // These bundle keys are the contract with the receiver; on every path through
        // onHandleIntent each value is a string, empty rather than null.
        Bundle bundle = new Bundle();
        bundle.putString("com.fenmemex.taximeter.RESULT_DATA_KEY", resultData);
        bundle.putString("NAME", locName);
        bundle.putString("ADDRESS", address);
        bundle.putString("ROAD", road);
        bundle.putString("POSTAL_CODE", postalCode);
        bundle.putString("CITY", city);

        ResultReceiver resultReceiver = receiver;
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, bundle);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        LatLng location = intent.getParcelableExtra("com.fenmemex.taximeter.LOCATION_DATA_EXTRA");

        receiver = intent.getParcelableExtra("com.fenmemex.taximeter.RECEIVER");

        // Locale.UK fixes the language and format of the returned address fields whatever the
        // device locale is.
        final Geocoder geocoder = new Geocoder(this, Locale.UK);

        List<Address> addresses;

        try {
            Intrinsics.checkNotNull(location);
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
        } catch (IOException | IllegalArgumentException ioException) {
            // A geocoder I/O failure and an out-of-range coordinate are both handled like no
            // match, so they fall through to the empty-result branch.
            addresses = CollectionsKt.emptyList();
        }

        if (addresses.isEmpty()) {

            // Result code 1 signals that no address was found; every field is sent as an empty
            // string.
            sendResult(1, "", "", "", "", "", "");

        } else {
            for (int i = 0; i < addresses.size(); i++) {

                Address address = addresses.get(i);

                IntRange range = new IntRange(0, address.getMaxAddressLineIndex());
                ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));

                for (Integer item : range) {
                    arrayList.add(address.getAddressLine(item));
                }

                List<String> fullAddress = arrayList;

                // Each null field becomes an empty string, so the receiver never sees null; for
                // example, a point with no street name sends ROAD as an empty string.
                String addressFragment = addresses.get(i).getAddressLine(0);
                if (addressFragment == null) {
                    addressFragment = "";
                }
                String cityFinal = addresses.get(i).getLocality();
                if (cityFinal == null) {
                    cityFinal = "";
                }
                String stateFinal = addresses.get(i).getAdminArea();
                if (stateFinal == null) {
                    stateFinal = "";
                }
                String countryName = addresses.get(i).getCountryName();
                if (countryName == null) {
                    countryName = "";
                }
                String postalCode = addresses.get(i).getPostalCode();
                if (postalCode == null) {
                    postalCode = "";
                }
                String featureName = addresses.get(i).getFeatureName();
                if (featureName == null) {
                    featureName = "";
                }
                String thoroughfare = addresses.get(i).getThoroughfare();
                if (thoroughfare == null) {
                    thoroughfare = "";
                }

                sendResult(0, addressFragment, featureName, addressFragment, thoroughfare, postalCode, cityFinal);
            }
        }
    }
}
