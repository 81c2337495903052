// Stand-in for AdMob's OnInitializationCompleteListener (play-services-ads), an ad service that is
// not rebuilt here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
