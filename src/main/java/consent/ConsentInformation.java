package consent;

import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import android.app.Activity;

/** Utility for managing consent information. */
public interface ConsentInformation
{

  /** Indicates whether a privacy options entry point is required for this user. */
  enum PrivacyOptionsRequirementStatus
  {
    /**
     * The status is still unknown and likely needs to be updated. Call {@link
     * ConsentInformation#requestConsentInfoUpdate} to update the status.
     */
    UNKNOWN,

    /** A privacy options entry point is not required. */
    NOT_REQUIRED,

    /** A privacy options entry point is required. */
    REQUIRED
  }

  /**
   * Passed as the failureListener of requestConsentInfoUpdate; the error it receives describes why
   * the update failed.
   */
  interface OnConsentInfoUpdateFailureListener
  {
    /**
     * Invoked if there was a failure trying to update the state of consent information.
     *
     * @param formError the consent error
     */
    void onConsentInfoUpdateFailure(FormError formError);
  }

  /**
   * Passed as the successListener of requestConsentInfoUpdate. It carries no data, so read the
   * refreshed state afterwards through canRequestAds and getPrivacyOptionsRequirementStatus.
   */
  interface OnConsentInfoUpdateSuccessListener
  {
    /**
     * Invoked when consent information has been updated.
     */
    void onConsentInfoUpdateSuccess();
  }

  /** Returns whether ads can be requested. */
  boolean canRequestAds();

  /** Returns whether a privacy options entry point is required for this user. */
  PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

  /**
   * Refreshes the current update status of the user's consent information.
   *
   * @param activity an Activity context to present a prompt.
   * @param params parameters used to determine the user's consent information state.
   * @param successListener a listener for successful consent information updates.
   * @param failureListener a listener for unsuccessful consent information updates.
   */
  void requestConsentInfoUpdate(
      Activity activity,
      ConsentRequestParameters params,
      OnConsentInfoUpdateSuccessListener successListener,
      OnConsentInfoUpdateFailureListener failureListener);
}
