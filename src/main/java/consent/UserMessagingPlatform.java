package consent;

import com.google.android.ump.FormError;
import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zza;

/** Entry point for consent information and consent forms. */
public abstract class UserMessagingPlatform {

  /** Listens for successful consent form loads. */
  public interface OnConsentFormLoadSuccessListener {
    /**
     * Invoked when a consent form has been loaded.
     *
     * @param consentForm the loaded consent form.
     */
    void onConsentFormLoadSuccess(ConsentForm consentForm);
  }

  /** Listens for unsuccessful consent form loads. */
  public interface OnConsentFormLoadFailureListener {
    /**
     * Invoked when a consent form has failed to load.
     *
     * @param formError describes why the consent form failed to load.
     */
    void onConsentFormLoadFailure(FormError formError);
  }

  /**
   * Returns the {@link ConsentInformation} instance.
   *
   * @param context to get the consent information instance with.
   */
  public static ConsentInformation getConsentInformation(Context context) {
    // Every call goes through zza.zza(context); this class keeps no instance of its own.
    return zza.zza(context).zzb();
  }

  /**
   * Loads a form to collect consent from a user.
   *
   * @param context to get the consent information instance with.
   * @param onConsentFormLoadSuccessListener to call when load succeeded.
   * @param onConsentFormLoadFailureListener to call when load failed.
   */
  public static void loadConsentForm(
      Context context,
      OnConsentFormLoadSuccessListener onConsentFormLoadSuccessListener,
      OnConsentFormLoadFailureListener onConsentFormLoadFailureListener) {
    // Uses the same zza.zza(context) entry as getConsentInformation. Nothing is returned; the
    // outcome arrives only through one of the two listeners.
    zza.zza(context)
        .zzc()
        .zzb(
            onConsentFormLoadSuccessListener,
            onConsentFormLoadFailureListener);
  }
}
