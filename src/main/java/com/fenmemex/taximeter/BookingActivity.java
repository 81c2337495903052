/*
 * Shows one stored booking, picked by the "ID" intent extra, and lets the driver accept or cancel
 * it. onCreate sets up the views and both buttons, and refreshBookingDetails copies the booking
 * from TaxiDataStore into the views there and again on every onResume. Accept and cancel each run
 * the same chain: dialog, confirm handler, remote write, result callback. The confirm handler sets
 * the status, saves locally and writes only the bookingStatus child under taxinet/bookings/<id>.
 * On success the callback pushes a notification through FcmRequest and closes the screen. The
 * static handlers reach all shared state through their activity argument, so booking must already
 * be loaded when a button is pressed.
 */
package com.fenmemex.taximeter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import kotlin.jvm.internal.Intrinsics;

import app.settings.ui.RequestManager;
import app.settings.ui.TaxiDataStore;
import app.settings.ui.TaximeterUtils;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class BookingActivity extends AppCompatActivity {

	private Intent          intent;
	
	/**
	 * Key read from the "ID" extra; refreshBookingDetails looks the booking up by it each time it
	 * runs.
	 */
	private String          bookingId;
	
	private TaxiDataStore   dataStore;
	
	/**
	 * Replaced on every refresh; the accept and cancel handlers change this same object and then
	 * save it both locally and remotely.
	 */
	private Booking         booking;
	
	private FirebaseUser    currentUser;
	
	private FirebaseAuth    firebaseAuth;
	
	/**
	 * Database root; every write below builds its path from here.
	 */
	private DatabaseReference   databaseReference;
	
	private Context               context;
	
	private ArrayList<Agent>    agents;
	
	private Bundle              extras;
	
    /**
     * Filled lazily by findCachedView, one entry per view id that has been found.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();


    /**
     * Asks for confirmation before accepting the booking.
     */
    private final static void showAcceptDialog(final BookingActivity activity, final View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // One listener serves both buttons; onAcceptConfirmed acts only on the positive button, so
        // "no" just closes the dialog.
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onAcceptConfirmed(activity, dialog, which);

        final AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(activity.context));

        builder.setMessage(Objects.requireNonNull(activity.context).getString(R.string.acceptMsg))
                .setPositiveButton(Objects.requireNonNull(activity.context).getString(R.string.yes), dialogClickListener)
                .setNegativeButton(Objects.requireNonNull(activity.context).getString(R.string.no), dialogClickListener).show();

    }

    private final static void onAcceptConfirmed(final BookingActivity activity, final DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // Any other button value leaves the booking untouched.
        if (which == DialogInterface.BUTTON_POSITIVE) {

            // 3: accepted, driver on route
            activity.booking.setBookingStatus(3);

            // The local copy holds status 3 before the remote write completes;
            // onAcceptUpdateResult saves it again once the write succeeds.
            activity.dataStore.updateBooking(activity.booking);

            Toast.makeText(activity.context, activity.getString(R.string.sending_accept), Toast.LENGTH_SHORT).show();

            // Only the bookingStatus child is written, not the whole booking, and the listener
            // runs once the database reports success or an error.
            Objects.requireNonNull(activity.databaseReference).child("taxinet").child("bookings").child(
                            Objects.requireNonNull(activity.booking.getId())).child("bookingStatus").getRef()
                    .setValue(activity.booking.getBookingStatus(), (error, databaseReference) -> onAcceptUpdateResult(activity, error, databaseReference));
        }
    }

    private static final void onAcceptUpdateResult(final BookingActivity activity, DatabaseError error, final DatabaseReference databaseReference) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(databaseReference, "databaseReference");

        // A null error means the remote write was committed.
        if (error == null) {
            activity.dataStore.updateBooking(activity.booking);

            // requireNonNull throws before finish() if the booking has no user token.
            activity.sendStatusNotification(Objects.requireNonNull(activity.booking.getUserToken()), activity.booking.getBookingStatus());

            // The screen closes only on success, so after an error it stays open and the driver
            // can try again.
            activity.finish();
        } else {
            // On failure the in-memory and local booking still carry status 3.
            Toast.makeText(activity.context, activity.getString(R.string.error_database), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation before cancelling the booking.
     */
    private final static void showCancelDialog(final BookingActivity activity, final View it) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // Same pattern as accept: only the positive button leads to a change.
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            onCancelConfirmed(activity, dialog, which);
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(activity.context));

        builder.setMessage(Objects.requireNonNull(activity.context).getString(R.string.cancelMesg))
                .setPositiveButton(Objects.requireNonNull(activity.context).getString(R.string.yes), dialogClickListener)
                .setNegativeButton(Objects.requireNonNull(activity.context).getString(R.string.no), dialogClickListener).show();

    }

    private final static void
            onCancelConfirmed(final BookingActivity activity, final DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // Negative or other button values do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {

            // 5: cancelled
            activity.booking.setBookingStatus(5);

            // Status 5 is saved locally before the remote write is confirmed.
            activity.dataStore.updateBooking(activity.booking);

            Toast.makeText(activity.context, activity.getString(R.string.sending_cancel), Toast.LENGTH_SHORT).show();

            // Writes only the bookingStatus child, as on accept.
            Objects.requireNonNull(activity.databaseReference).child("taxinet").child("bookings").child(
                            Objects.requireNonNull(activity.booking.getId())).child("bookingStatus").getRef()
                    .setValue(activity.booking.getBookingStatus(), (error, databaseReference) -> onCancelUpdateResult(activity, error, databaseReference));
        }
    }

    private static final void onCancelUpdateResult(final BookingActivity activity, DatabaseError error, final DatabaseReference databaseReference) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(databaseReference, "databaseReference");

        // On success the booking is saved again, the customer is notified and the screen closes,
        // as on accept.
        if (error == null) {
            activity.dataStore.updateBooking(activity.booking);

            activity.sendStatusNotification(Objects.requireNonNull(activity.booking.getUserToken()), activity.booking.getBookingStatus());

            activity.finish();
        } else {
            Toast.makeText(activity.context, activity.getString(R.string.error_database), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Notify customer on accepting or rejecting booking.
     */
    private final void sendStatusNotification(String userToken, final int bookingStatus) {
        // The title is fixed; the message depends on the status: 3 gives booking_accepted, 5 gives
        // booking_rejected, any other value keeps the generic booking_status_changed.
        String notificationTitle = getString(R.string.notification_booking_status);

        String notificationMessage = getString(R.string.booking_status_changed);

        if (bookingStatus != 3) {
            if (bookingStatus == 5) {
                notificationMessage = getString(R.string.booking_rejected);

                Intrinsics.checkNotNullExpressionValue(notificationMessage, "getString(R.string.booking_rejected)");
            }
        } else {
            notificationMessage = getString(R.string.booking_accepted);

            Intrinsics.checkNotNullExpressionValue(notificationMessage, "getString(R.string.booking_accepted)");
        }

        // Resulting shape: {"to": token, "notification": {...}, "data": {...}}.
        JSONObject jPayload = new JSONObject();
        JSONObject jNotification = new JSONObject();

        try {
            /*        Construct the notification.      */
            jNotification.put("title", notificationTitle);
            jNotification.put("body", notificationMessage);

            /*       Construct the payload to be sent.     */
            jPayload.put("to", userToken);
            jPayload.put("notification", jNotification);

            /*       The notification object also serves as the "data" bundle.   */
            jNotification.put("bookingId", booking.getId());
            // Falls back to an empty string when no "message_token" preference is stored.
            jNotification.put("messageToken", PreferenceManager.getDefaultSharedPreferences(this).getString("message_token", ""));

            jPayload.put("data", jNotification);

        } catch (JSONException ignored) {

        }

        // The success response is not used; onNotificationResponse does nothing.
        Response.Listener<JSONObject> listener = response -> onNotificationResponse(response);

        Response.ErrorListener errorListener = error -> onNotificationError(this, error);

        // Passed unchanged to FcmRequest as the Authorization header.
        String authToken = "key=<FCM_SERVER_KEY>";

        // The send URL is a setting, so that runs and tests can point it at a local endpoint.
        String sendUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("push_send_url", "https://fcm.googleapis.com/fcm/send");

        // A non-null body makes JsonObjectRequest send a POST with the payload as JSON.
        FcmRequest request = new FcmRequest(sendUrl, jPayload, authToken, "application/json", listener, errorListener);

        RequestManager manager =
                RequestManager.Companion.getOrCreate(Objects.requireNonNull(context));

        // With no manager the notification is not sent and no message is shown.
        if (manager != null) {
            manager.enqueue(request);
        }
    }

    private final static void onNotificationResponse(JSONObject jsonObject) {

    }

    /**
     * Reports only that the customer was not notified; the status change itself has already been
     * stored.
     */
    private static final void onNotificationError(final BookingActivity activity, VolleyError error) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Toast.makeText(activity.context, activity.getString(R.string.error_notifiying_customer), Toast.LENGTH_LONG).show();
    }

    /**
     * Refresh booking details on view to be current.
     */
    private final void refreshBookingDetails() {
        // Nothing in the views changes when loadBookings returns null.
        if (Objects.requireNonNull(dataStore).loadBookings() != null) {
            // Throws if no stored booking matches bookingId, which also covers a null id.
            booking = Objects.requireNonNull(dataStore.findBooking(bookingId));

            Calendar from = Calendar.getInstance();

            // getFromTime is read as epoch milliseconds; the date and time views below both format
            // this one Calendar.
            from.setTimeInMillis(booking.getFromTime());

            ((TextView) findCachedView(R.id.bookingDate)).setText(
                    TaximeterUtils.INSTANCE.formatAlarmDate(Objects.requireNonNull(context),
                            from));

            ((TextView) findCachedView(R.id.bookingTime)).setText(
                    TaximeterUtils.INSTANCE.formatAlarmTime(Objects.requireNonNull(context),
                            from));

            ((TextView) findCachedView(R.id.cabType)).setText(
                    booking.getEstimate() + '\n' + booking.getExtraMessage());

            ((TextView) findCachedView(R.id.tariff)).setText(booking.getTariffName());

            ((TextView) findCachedView(R.id.pickupLocation)).setText(booking.getPickAddress());

            ((TextView) findCachedView(R.id.dropLocation)).setText(booking.getDropAddress());

            ((TextView) findCachedView(R.id.streetViewPickup)).setClickable(true);

            ((TextView) findCachedView(R.id.streetViewPickup)).setOnClickListener(
                    view -> openPickupStreetView(this, view));

            ((TextView) findCachedView(R.id.streetViewDrop)).setClickable(true);

            ((TextView) findCachedView(R.id.streetViewDrop)).setOnClickListener(
                    view -> openDropStreetView(this, view));
            ((TextView) findCachedView(R.id.routeView)).setClickable(true);

            ((TextView) findCachedView(R.id.routeView)).setOnClickListener(
                    view -> openRouteInMaps(this, view));

            ((TextView) findCachedView(R.id.comment)).setText(booking.getComment());

            // Status codes shown: 0 failed, 1 success, 2 not dispatched, 3 on route, 4 on board, 5
            // cancelled; any other value keeps this "not available" text.
            String bookingStatus = getString(R.string.not_available);

            // Accept is enabled only at status 2; status 1 does not touch the button, so it keeps
            // whatever state it had.
            if (booking.getBookingStatus() == 0) {
                bookingStatus = getString(R.string.failed);

                Intrinsics.checkNotNullExpressionValue(bookingStatus, "getString(R.string.failed)");

                ((Button) findCachedView(R.id.accept)).setEnabled(false);

                ((Button) findCachedView(R.id.accept)).setBackground(
                        getResources().getDrawable(R.drawable.button_shape_grey));

            } else if (booking.getBookingStatus() == 1) {
                bookingStatus = getString(R.string.success);

                Intrinsics.checkNotNullExpressionValue(bookingStatus, "getString(R.string.success)");

            } else if (booking.getBookingStatus() == 2) {
                bookingStatus = getString(R.string.not_dispatched);

                Intrinsics.checkNotNullExpressionValue(bookingStatus, "getString(R.string.not_dispatched)");

                ((Button) findCachedView(R.id.accept)).setEnabled(true);

                ((Button) findCachedView(R.id.accept)).setBackground(
                        getResources().getDrawable(R.drawable.button_shape_green));

            } else if (booking.getBookingStatus() == 3) {
                ((Button) findCachedView(R.id.accept)).setEnabled(false);

                ((Button) findCachedView(R.id.accept)).setBackground(
                        getResources().getDrawable(R.drawable.button_shape_grey));

                // For status 3 the text is four lines, for example "on route", then driver number,
                // vehicle registration and vehicle description.
                bookingStatus =
                        getString(R.string.onroute) + '\n' + (booking.getDriverNumber()) + '\n' + (
                                booking.getVehicleReg()) + '\n' + (booking.getVehicleDesc());

            } else if (booking.getBookingStatus() == 4) {
                ((Button) findCachedView(R.id.accept)).setEnabled(false);

                ((Button) findCachedView(R.id.accept)).setBackground(
                        getResources().getDrawable(R.drawable.button_shape_grey));

                bookingStatus =
                        getString(R.string.onboard) + '\n' + (booking.getDriverNumber()) + '\n' + (
                                booking.getVehicleReg()) + '\n' + (booking.getVehicleDesc());
            } else if (booking.getBookingStatus() == 5) {
                ((Button) findCachedView(R.id.accept)).setEnabled(false);

                ((Button) findCachedView(R.id.accept)).setBackground(
                        getResources().getDrawable(R.drawable.button_shape_grey));

                // Cancel is disabled only here, and no branch enables it again, so it stays
                // disabled for the life of the screen.
                bookingStatus = getString(R.string.cancelled);

                Intrinsics.checkNotNullExpressionValue(bookingStatus, "getString(R.string.cancelled)");

                ((Button) findCachedView(R.id.cancel)).setEnabled(false);

                ((Button) findCachedView(R.id.cancel)).setBackground(
                        getResources().getDrawable(R.drawable.button_shape_grey));
            }

            ((TextView) findCachedView(R.id.textStatus)).setText(bookingStatus);

            // Shown as the label text followed by ": " and the reference.
            String reference = getString(R.string.booking_reference) + ": " + (booking.getBookingReference());

            ((TextView) findCachedView(R.id.textReferenceLabel)).setText(
                    reference);
        }
    }

    private final static void openPickupStreetView(final BookingActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // Builds a Street View URI with the pickup latitude and longitude, comma-separated.
        Uri gmmIntentUri =
                Uri.parse("google.streetview:cbll=" + (activity.booking.getPickLatitude()) + ',' + (
                        activity.booking.getPickLongitude()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // setPackage limits the intent to the Maps app; if that app is missing, startActivity
        // throws ActivityNotFoundException.
        mapIntent.setPackage("com.google.android.apps.maps");
        activity.startActivity(mapIntent);
    }

    private final static void openDropStreetView(final BookingActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // Same as the pickup link, but with the drop coordinates.
        Uri gmmIntentUri =
                Uri.parse("google.streetview:cbll=" + (activity.booking.getDropLatitude()) + ',' + (
                        activity.booking.getDropLongitude()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        mapIntent.setPackage("com.google.android.apps.maps");
        activity.startActivity(mapIntent);
    }

    private final static void openRouteInMaps(final BookingActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // saddr is the pickup and daddr the drop point; no package is set, so any app that handles
        // the URL may open it.
        Uri gmmIntentUri =
                Uri.parse("http://maps.google.com/maps?saddr=" + (activity.booking.getPickLatitude()) + ',' + (
                        activity.booking.getPickLongitude()) + "&daddr=" + (
                        activity.booking.getDropLatitude()) + ',' + (activity.booking.getDropLongitude()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        activity.startActivity(mapIntent);
    }

    /**
     * Returns the view for an id, calling findViewById only on the first lookup; a null result is
     * not cached, so a later call tries again.
     */
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);

        if (view == null) {
            view = this.findViewById(id);

            if (view != null) {
                cache.put(id, view);
            }
        }

        return view;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
            // The layout must be set before any findCachedView call, or every lookup returns null.
            setContentView(R.layout.activity_booking);

            Toolbar toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            ActionBar supportActionBar = getSupportActionBar();
            // Throws if the theme supplies no action bar after setSupportActionBar.
            Intrinsics.checkNotNull(supportActionBar);

            supportActionBar.setDisplayHomeAsUpEnabled(true);

            this.intent = new Intent();

            this.context = this;

            Bundle extras = this.getIntent().getExtras();

            // The screen requires extras; without them checkNotNull throws and creation fails.
            Intrinsics.checkNotNull(extras);

            this.extras = extras;

            // Null if the "ID" extra is absent, which makes findBooking fail in
            // refreshBookingDetails.
            this.bookingId = this.extras.getString("ID");

            this.dataStore = new TaxiDataStore(this);

            FirebaseAuth instance = FirebaseAuth.getInstance();

            Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");

            this.firebaseAuth = instance;

            FirebaseUser currentuser = this.firebaseAuth.getCurrentUser();

            // A signed-in user is required; with none, creation fails here.
            Intrinsics.checkNotNull(currentuser);

            this.currentUser = currentuser;

            this.databaseReference = FirebaseDatabase.getInstance().getReference();

            this.agents = new ArrayList<>();

            // Loads the booking before the buttons are wired, so handlers see a loaded booking;
            // onResume loads it again straight after.
            refreshBookingDetails();

            ((Button) this.findCachedView(R.id.accept)).setOnClickListener(view -> showAcceptDialog(this, view));

            ((Button) this.findCachedView(R.id.cancel)).setOnClickListener(view -> showCancelDialog(this, view));

    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the toolbar offers only the up arrow.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intrinsics.checkNotNullParameter(item, "item");

		// The toolbar up arrow acts like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the store so that changes made while the screen was in the background
		// appear when it returns.
		refreshBookingDetails();
	}
}
