package res;

import com.rennenia.gpsdata.R;

public abstract class ColorIds {
    public static final int defaultColor;

    static {
        defaultColor = R.color.defaultColor;
    }
}
