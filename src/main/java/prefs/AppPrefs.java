/*
 * Reads and writes the app's settings in the default shared preferences and answers screen-size
 * questions from the current resource configuration. Several methods are plain aliases (getPrefs
 * for getPreferences, isAdFree for isPremium, isRadarEnabled for isSensorsEnabled), so each pair
 * always gives the same answer.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

public class AppPrefs {

    private static final String PREMIUM = "premium";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPrefs(Context context) {
        return getPreferences(context);
    }

    public static String getLocale(Context context) {
        // "none" comes back when no locale has ever been stored.
        return getPreferences(context).getString("locale", "none");
    }

    public static void setLocale(Context context, String locale) {
        // commit writes at once, so a read right after this call sees the new value.
        getPreferences(context).edit().putString("locale", locale).commit();
    }

    /** The purchase flag: nothing in the app sets it, it is stored by the store's purchase flow. */
    public static boolean isPremium(Context context) {
        return getPreferences(context).getBoolean(PREMIUM, false);
    }

    public static boolean isAdFree(Context context) {
        return isPremium(context);
    }

    public static boolean isSensorsEnabled(Context context) {
        // The sensors switch counts only with premium: a stored true without premium still gives
        // false.
        return isPremium(context) && getPreferences(context).getBoolean("show_sensors", false);
    }

    public static boolean isRadarEnabled(Context context) {
        return isSensorsEnabled(context);
    }

    public static boolean isLargeScreen(Context context) {
        // Keeps only the size bits, so both LARGE and XLARGE pass.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isWideLayout(Context context) {
        // Uses the smallest width, so the answer does not change when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
