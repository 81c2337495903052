// Stand-in for the Square Point of Sale SDK's PosClient (com.squareup.sdk:point-of-sale-sdk), the
// payment app's SDK, not served here. It builds the charge intent for the Square Point of Sale
// app (package com.squareup, action com.squareup.pos.action.CHARGE, extras client id, amount and
// currency code), throws ActivityNotFoundException when no installed app takes it, and reads the
// app's result extras back: transaction ids on success; on error an error code
// (com.squareup.pos.ERROR_<ErrorCode>, NO_RESULT when absent) and a description.
package com.squareup.sdk.pos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PosClient {
    static final String POS_PACKAGE = "com.squareup";
    static final String ACTION_CHARGE = "com.squareup.pos.action.CHARGE";
    static final String EXTRA_CLIENT_ID = "com.squareup.pos.CLIENT_ID";
    static final String EXTRA_TOTAL_AMOUNT = "com.squareup.pos.TOTAL_AMOUNT";
    static final String EXTRA_CURRENCY_CODE = "com.squareup.pos.CURRENCY_CODE";
    static final String RESULT_CLIENT_TRANSACTION_ID = "com.squareup.pos.CLIENT_TRANSACTION_ID";
    static final String RESULT_SERVER_TRANSACTION_ID = "com.squareup.pos.SERVER_TRANSACTION_ID";
    static final String RESULT_ERROR_CODE = "com.squareup.pos.ERROR_CODE";
    static final String RESULT_ERROR_DESCRIPTION = "com.squareup.pos.ERROR_DESCRIPTION";
    static final String ERROR_PREFIX = "com.squareup.pos.ERROR_";

    private final Context context;
    private final String clientId;

    PosClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public Intent createChargeIntent(ChargeRequest chargeRequest) {
        // Only client id, amount and currency go into the intent; the SDK's charge intent also
        // carries further extras, such as an API version.
        Intent intent = new Intent(ACTION_CHARGE)
                .setPackage(POS_PACKAGE)
                .putExtra(EXTRA_CLIENT_ID, clientId)
                .putExtra(EXTRA_TOTAL_AMOUNT, chargeRequest.totalAmount)
                .putExtra(EXTRA_CURRENCY_CODE, chargeRequest.currencyCode.name());
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new ActivityNotFoundException("Square Point of Sale is not installed");
        }
        return intent;
    }

    public void openPointOfSalePlayStoreListing() {
        try {
            open("market://details?id=" + POS_PACKAGE);
        } catch (ActivityNotFoundException e) {
            open("https://play.google.com/store/apps/details?id=" + POS_PACKAGE);
        }
    }

    private void open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra(RESULT_CLIENT_TRANSACTION_ID),
                data.getStringExtra(RESULT_SERVER_TRANSACTION_ID));
    }

    public ChargeRequest.Error parseChargeError(Intent data) {
        String code = data.getStringExtra(RESULT_ERROR_CODE);
        ChargeRequest.ErrorCode errorCode = ChargeRequest.ErrorCode.NO_RESULT;
        if (code != null) {
            try {
                errorCode = ChargeRequest.ErrorCode.valueOf(code.substring(code.startsWith(ERROR_PREFIX) ? ERROR_PREFIX.length() : 0));
            } catch (IllegalArgumentException e) {
                errorCode = ChargeRequest.ErrorCode.UNEXPECTED;
            }
        }
        return new ChargeRequest.Error(errorCode, data.getStringExtra(RESULT_ERROR_DESCRIPTION));
    }
}
