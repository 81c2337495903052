// Stand-in for AdMob's AdMobAdapter (play-services-ads), an ad service that is not rebuilt here.
// Only its class is used, as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
