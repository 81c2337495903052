// Stand-in for AdMob's InitializationStatus (play-services-ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; AdMob's declares getAdapterStatusMap.
 */
public interface InitializationStatus {
}
