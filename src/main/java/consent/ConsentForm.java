package consent;

import com.google.android.ump.FormError;
import android.app.Activity;

/** Represents a form used for collecting consent. */
public interface ConsentForm {

  /**
   * Listens for events when the form has been dismissed.
   */
  interface OnDismissedListener {

    /**
     * Invoked after a consent form has been shown and dismissed.
     *
     * @param formError indicates a failure showing a consent form.
     */
    void onDismissed(FormError formError);
  }

  /**
   * Displays a form on top of the current activity.
   */
  void show(Activity activity, OnDismissedListener onDismissedListener);
}
