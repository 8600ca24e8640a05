package com.rennenia.applib.logic;

import android.content.Context;

import prefs.AppPrefs;

/**
 * The shared library's premium flag, kept under the same stored "premium" flag that
 * AppPrefs.isPremium reads.
 */
public class Settings {

    public static boolean isPremiumVersion(Context context) {
        return AppPrefs.isPremium(context);
    }

    public static void setPremiumVersion(Context context, boolean premium) {
        AppPrefs.getPreferences(context).edit().putBoolean("premium", premium).commit();
    }
}
