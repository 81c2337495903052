// Stand-in for AdMob's LoadAdError (play-services-ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
