// Stand-in for the consent SDK's ConsentStatus (com.google.android.ads.consent:consent-library),
// part of an ad service that is not rebuilt here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
