/*
 * Forwards rate-us broadcasts to the activity it was built with, which the casts require to be a
 * MainActivity. Dismiss and cancel actions call onRateUsCanceled. Rated and low-rate actions first
 * clear the RATE_US_CANCELED preference and then call onRateUsRated.
 */
package app.rating;

import prefs.AppPrefs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennenia.gpsdata.activities.MainActivity;

public class RateUsReceiver  extends BroadcastReceiver {

    private final Activity activity;

    public RateUsReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions not listed below match no case and are ignored.
            switch(action){
                case "broadcast_rate_dismissed":
                case "broadcast_rate_us_cancel_clicked":
                    ((MainActivity) activity).onRateUsCanceled();
                    break;
                case "broadcast_rate_us_rated_clicked":
                case "broadcast_rate_us_low_rate_clicked":

                    // The preference is saved with apply before onRateUsRated runs, so the saved
                    // value is already visible to that call.
                    AppPrefs.getPreferences(activity).edit()
                            .putBoolean("RATE_US_CANCELED", false)
                            .apply();

                    ((MainActivity) activity).onRateUsRated();
                    break;
            }
        }

    }
}
