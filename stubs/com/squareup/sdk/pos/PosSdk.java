// Stand-in for the Square Point of Sale SDK's PosSdk (com.squareup.sdk:point-of-sale-sdk), the
// payment app's SDK, not served here.
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {
    private PosSdk() {
    }

    public static PosClient createClient(Context context, String clientId) {
        return new PosClient(context, clientId);
    }
}
