/*
 * Draws a square sky plot whose edge is the horizon and whose centre is straight up, with cardinal
 * letters and a numbered dot for each satellite. The page sets the theme, the colour mode, the
 * list and the compass rotation; each setter stores its value and invalidates, and onDraw reads
 * them all. Because the whole view is turned by the page, every text goes through drawUpright. It
 * turns the canvas back around the text by the stored compassRotation before drawing, so that
 * value has to equal the rotation applied to the view.
 */
package com.rennenia.gpsdata.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.models.SatelliteModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Sky plot of the satellites in view: north up, the rings at elevation 0, 30 and 60 degrees,
 * each satellite a dot at its azimuth and elevation, coloured as in SatelliteChartView. The page
 * turns this view with the compass (setCompassRotation), so its letters and numbers are turned
 * back to stay upright.
 */
public class SatellitesCompassView extends View {
    private static final String[] CARDINALS = {"N", "E", "S", "W"};

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot size in pixels, 10 dp.
     */
    private final float dotRadius;
    private List<SatelliteModel> satellites = new ArrayList<>();
    private boolean systemVisible;
    private float compassRotation;

    public SatellitesCompassView(Context context) {
        this(context, null);
    }

    public SatellitesCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 10 * density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setColor(Color.BLACK);
        numberPaint.setTextSize(9 * getResources().getDisplayMetrics().scaledDensity);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        // Starts with the dark colours until the page sets its theme.
        setTheme(0);
    }

    /** THEME_TYPE: 1 is the light page, 0, 2 and 3 the dark ones. */
    public void setTheme(int themeType) {
        boolean light = themeType == 1;
        linePaint.setColor(getResources().getColor(light ? R.color.satellites_lines_light : R.color.satellites_lines_dark));
        textPaint.setColor(getResources().getColor(light ? R.color.satellites_text_light : R.color.satellites_text_dark));
        invalidate();
    }

    /** Colour the satellites by system instead of by signal. */
    public void setSystemVisible(boolean systemVisible) {
        this.systemVisible = systemVisible;
        invalidate();
    }

    /** The rotation in degrees the page gives this view. */
    public void setCompassRotation(float compassRotation) {
        this.compassRotation = compassRotation;
        invalidate();
    }

    /** The satellites to draw: SatelliteModel or GpsSatellite items. */
    public void setSatellites(ArrayList satellitesList) {
        List<SatelliteModel> models = new ArrayList<>();
        for (Object item : satellitesList) {
            // The items are converted into a new list, so later changes to the caller's list do
            // not show.
            models.add(SatelliteModel.of(item));
        }
        this.satellites = models;
        invalidate();
    }

    public void clearSatellites() {
        this.satellites = new ArrayList<>();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Taking the smaller of the two offered sizes for both sides keeps the plot a circle.
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The outer ring leaves room for a dot's radius and the stroke, so a dot on the horizon is
        // not clipped.
        float radius = Math.min(cx, cy) - dotRadius - linePaint.getStrokeWidth();
        for (int ring = 1; ring <= 3; ring++) {
            canvas.drawCircle(cx, cy, radius * ring / 3, linePaint);
        }
        canvas.drawLine(cx - radius, cy, cx + radius, cy, linePaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, linePaint);
        // The letters sit one text size inside the outer ring, at 0, 90, 180 and 270 degrees
        // clockwise from the top: N up and E right.
        float labelRadius = radius - textPaint.getTextSize();
        for (int i = 0; i < CARDINALS.length; i++) {
            double angle = Math.toRadians(i * 90);
            drawUpright(canvas, CARDINALS[i], cx + labelRadius * (float) Math.sin(angle),
                    cy - labelRadius * (float) Math.cos(angle), textPaint);
        }
        for (SatelliteModel satellite : satellites) {
            // Elevation maps linearly to distance from the centre: 90 at the centre, 60 on the
            // inner ring, 30 on the middle ring and 0 on the outer ring. Negative elevations fall
            // outside the outer ring.
            float distance = radius * (90 - satellite.getElevation()) / 90;
            double azimuth = Math.toRadians(satellite.getAzimuth());
            float x = cx + distance * (float) Math.sin(azimuth);
            float y = cy - distance * (float) Math.cos(azimuth);
            dotPaint.setColor(SatelliteChartView.satelliteColor(getContext(), satellite, systemVisible));
            canvas.drawCircle(x, y, dotRadius, dotPaint);
            drawUpright(canvas, String.valueOf(satellite.getPrn()), x, y, numberPaint);
        }
    }

    /** Text centred on x, y and turned back by the compass rotation. */
    private void drawUpright(Canvas canvas, String text, float x, float y, Paint paint) {
        // save and restore keep the counter-rotation from reaching the next drawing call.
        canvas.save();
        canvas.rotate(-compassRotation, x, y);
        // Setting the baseline a third of the text size below y roughly centres the text on the
        // point.
        canvas.drawText(text, x, y + paint.getTextSize() / 3, paint);
        canvas.restore();
    }
}
