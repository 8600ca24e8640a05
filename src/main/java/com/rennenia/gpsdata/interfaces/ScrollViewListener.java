/*
 * Callback carrying the new and previous scroll offsets of a ScrollViewExt.
 */
package com.rennenia.gpsdata.interfaces;

import com.rennenia.gpsdata.views.ScrollViewExt;

public interface ScrollViewListener {

    void onScrollChanged(ScrollViewExt scrollView,
                         int x, int y, int oldx, int oldy);

}
