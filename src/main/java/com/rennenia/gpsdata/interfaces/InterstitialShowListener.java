/*
 * One callback, onShow, with no arguments, for an interstitial being shown.
 */
package com.rennenia.gpsdata.interfaces;

public interface InterstitialShowListener {
    void onShow();
}
