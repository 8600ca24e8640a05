// Stand-in for the User Messaging Platform's internal debug check (the UMP SDK is not served here):
// debug is forced only on an emulator.
package com.google.android.gms.internal.consent_sdk;

import android.os.Build;

public class zzcu {

    public static boolean zza(boolean allowEmulator) {
        return allowEmulator && (Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk"));
    }
}
