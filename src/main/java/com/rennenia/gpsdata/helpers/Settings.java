/*
 * Reads and writes full-version status by delegating to the shared library's premium-version
 * setting for the given context.
 */
package com.rennenia.gpsdata.helpers;

import android.content.Context;

public class Settings {

	public static boolean isFullVersion(Context context) {
		return com.rennenia.applib.logic.Settings.isPremiumVersion(context);
	}

	public static void setFullVersion(Context context, boolean isFull) {
		com.rennenia.applib.logic.Settings.setPremiumVersion(context, isFull);
	}

}
