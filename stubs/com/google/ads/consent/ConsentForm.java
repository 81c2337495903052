// Stand-in for the consent SDK's ConsentForm (com.google.android.ads.consent:consent-library),
// part of an ad service that is not rebuilt here. It shows nothing: load() reports the form as
// loaded; show() reports it opened and then closed with no new choice, that is with the status
// that ConsentInformation holds (UNKNOWN unless set) and no ad-free wish. show() before load()
// reports an error. Callbacks run on the main looper.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
    }

    public void load() {
        mainHandler.post(() -> {
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    public void show() {
        if (!loaded) {
            mainHandler.post(() -> listener.onConsentFormError("Consent form is not ready to be displayed."));
            return;
        }
        ConsentStatus status = ConsentInformation.getInstance(context).consentStatus();
        mainHandler.post(() -> {
            listener.onConsentFormOpened();
            listener.onConsentFormClosed(status, false);
        });
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        /**
         * The privacy policy URL is ignored, while the consent SDK's form links to it.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * These option methods record nothing, while the consent SDK's form offers just the
         * options turned on.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
