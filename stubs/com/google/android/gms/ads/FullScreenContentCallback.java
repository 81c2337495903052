// Stand-in for AdMob's FullScreenContentCallback (play-services-ads), an ad service that is not
// rebuilt here. Never called, since no interstitial ad ever loads.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
