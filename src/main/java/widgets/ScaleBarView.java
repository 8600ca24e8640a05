/*
 * getScaleText works out both the label and the bar length, and onDraw calls it on every draw, so
 * the drawn length always matches the text. It reads the camera straight from the map each time,
 * so nothing is cached between draws. setImperial stores the unit system and asks for a redraw.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * A distance scale for the map's current zoom and latitude, drawn at the bottom centre: a bar of
 * at most 100 dp for a round distance (1, 2 or 5 times a power of ten) in m/km, or ft/mi when
 * imperial. The owner calls invalidate() when the camera changes.
 */
public class ScaleBarView extends View {

    /** Ground metres per dp at the equator at zoom 0 (256 dp world width). */
    private static final double EQUATOR_METERS_PER_DP = 156543.03392;
    private static final double FEET_PER_METER = 3.28084;
    private static final double FEET_PER_MILE = 5280;

    private final GoogleMap mMap;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean mIsImperial;
    private float mBarLength;

    public ScaleBarView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mDensity = context.getResources().getDisplayMetrics().density;
        mBarPaint.setColor(Color.DKGRAY);
        mBarPaint.setStrokeWidth(2 * mDensity);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setImperial(boolean isImperial) {
        mIsImperial = isImperial;
        invalidate();
    }

    /** The label of the bar for the current camera, e.g. "200 m"; also sets the bar length. */
    public String getScaleText() {
        CameraPosition camera = mMap.getCameraPosition();
        // Metres per dp shrink with the cosine of the latitude and halve with each zoom step;
        // dividing by density turns them into metres per pixel. Example: latitude 0, zoom 10 and
        // density 2 give 156543.03 / 1024 / 2 ≈ 76.44 m per px.
        double metersPerPx = EQUATOR_METERS_PER_DP * Math.cos(Math.toRadians(camera.target.latitude))
                / Math.pow(2, camera.zoom) / mDensity;
        // The longest allowed bar is 100 dp in pixels: in the example, 200 px × 76.44 ≈ 15288 m.
        double maxMeters = 100 * mDensity * metersPerPx;
        String unit;
        double unitMeters;
        if (mIsImperial) {
            // Miles once the longest bar covers at least a mile, otherwise feet.
            boolean miles = maxMeters * FEET_PER_METER >= FEET_PER_MILE;
            unit = miles ? "mi" : "ft";
            unitMeters = miles ? FEET_PER_MILE / FEET_PER_METER : 1 / FEET_PER_METER;
        } else {
            boolean km = maxMeters >= 1000;
            unit = km ? "km" : "m";
            unitMeters = km ? 1000 : 1;
        }
        // In the example, 15288 m picks km, 15.288 rounds down to 10, and the bar becomes 10000 /
        // 76.44 ≈ 130.8 px.
        double value = roundDown(maxMeters / unitMeters);
        mBarLength = (float) (value * unitMeters / metersPerPx);
        // Whole values print without decimals, and values below 1 keep their fraction, such as
        // 0.5.
        String number = value >= 1 ? String.valueOf((long) value) : String.valueOf((float) value);
        return number + " " + unit;
    }

    /** The largest 1, 2 or 5 times a power of ten not above the value. */
    private static double roundDown(double value) {
        // Example: 15.288 gives power 10 and a first figure of 1.53, so 10; 380 gives 3.8, so 200;
        // 0.7 gives power 0.1, so 0.5.
        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double first = value / power;
        return (first >= 5 ? 5 : first >= 2 ? 2 : 1) * power;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getScaleText();
        // The baseline sits 4 dp above the bottom, the end ticks rise 6 dp, and the label is
        // centred 8 dp above the baseline.
        float y = getHeight() - 4 * mDensity;
        float left = (getWidth() - mBarLength) / 2;
        float right = left + mBarLength;
        canvas.drawLine(left, y, right, y, mBarPaint);
        canvas.drawLine(left, y, left, y - 6 * mDensity, mBarPaint);
        canvas.drawLine(right, y, right, y - 6 * mDensity, mBarPaint);
        canvas.drawText(text, getWidth() / 2f, y - 8 * mDensity, mTextPaint);
    }
}
