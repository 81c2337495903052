// Stand-in for SumUp's SumUpAPI (com.sumup:merchant-api), the payment app's SDK, not served here.
// checkout hands the payment to the SumUp app (package com.kaching.merchant) through its URI
// sumupmerchant://pay/1.0 with affiliate-key, app-id, total, currency, title and foreign-tx-id,
// started for a result; the app answers with extras such as "smp-message". Where no app takes
// the intent, startActivityForResult throws ActivityNotFoundException.
package com.sumup.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class SumUpAPI {
    private SumUpAPI() {
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Uri.Builder uri = new Uri.Builder().scheme("sumupmerchant").authority("pay").appendPath("1.0")
                .appendQueryParameter("affiliate-key", payment.affiliateKey)
                .appendQueryParameter("app-id", activity.getPackageName())
                .appendQueryParameter("total", payment.total.toPlainString())
                .appendQueryParameter("currency", payment.currency.name());
        if (payment.title != null) {
            uri.appendQueryParameter("title", payment.title);
        }
        if (payment.foreignTransactionId != null) {
            uri.appendQueryParameter("foreign-tx-id", payment.foreignTransactionId);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage("com.kaching.merchant");
        activity.startActivityForResult(intent, requestCode);
    }
}
