// Stand-in for the consent SDK's ConsentInformation (com.google.android.ads.consent:consent-library),
// part of an ad service that is not rebuilt here. There is no consent server: the location is
// always "in the EEA or unknown", so consent is always asked for. The status set here (UNKNOWN at
// first) lives for the process, and a ConsentForm that closes hands it back.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    /**
     * Kept in memory only, while the consent SDK saves the status in shared preferences, so there
     * it outlasts the process.
     */
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public synchronized void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    synchronized ConsentStatus consentStatus() {
        return consentStatus;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
