/*
 * One callback for a yes click that should turn GPS on.
 */
package com.rennenia.gpsdata.interfaces;

public interface NoGpsOnClickListener {
    void turnOnGPSOnYesClick();
}
