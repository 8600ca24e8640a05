/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.rennenia.gpsdata.helpers;

import android.util.Log;

public class LogUtils {
    public static void log(String message){
        Log.d("GpsDataRadar", message);
    }
}
