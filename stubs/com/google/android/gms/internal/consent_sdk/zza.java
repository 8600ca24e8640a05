// Stand-in for the User Messaging Platform's internal entry (the UMP SDK and its consent server are
// not served here). Consent information answers that no consent is required, and no consent form
// exists to load.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;

import consent.ConsentInformation;
import consent.UserMessagingPlatform;

public class zza {

    private static zza instance;

    private final ConsentInformation consentInformation = new Information();
    private final FormLoader formLoader = new FormLoader();

    public static synchronized zza zza(Context context) {
        if (instance == null) {
            instance = new zza();
        }
        return instance;
    }

    public ConsentInformation zzb() {
        return consentInformation;
    }

    public FormLoader zzc() {
        return formLoader;
    }

    private static class Information implements ConsentInformation {
        private PrivacyOptionsRequirementStatus status = PrivacyOptionsRequirementStatus.UNKNOWN;

        @Override
        public boolean canRequestAds() {
            return status == PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener successListener,
                OnConsentInfoUpdateFailureListener failureListener) {
            // The parameters and the failure listener are ignored, so every update succeeds, while
            // the real UMP SDK asks its server and can report a failure.
            status = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
        }
    }

    public static class FormLoader {
        public void zzb(UserMessagingPlatform.OnConsentFormLoadSuccessListener success,
                UserMessagingPlatform.OnConsentFormLoadFailureListener failure) {
            new Handler(Looper.getMainLooper()).post(() ->
                    failure.onConsentFormLoadFailure(new FormError("No available form can be built.")));
        }
    }
}
