// Stand-in for Google Mobile Ads' AdSize (the ads SDK is not served here): banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /** A full-width banner: 32 dp high on screens up to 400 dp, 50 dp up to 720 dp, 90 dp above. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int heightDp = height;
        if (height == -2) {
            int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
            heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        }
        return Math.round(heightDp * density);
    }
}
