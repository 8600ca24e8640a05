/*
 * Draws a vertical bar chart of satellite signal. setSatellitesList converts each item to
 * SatelliteModel, and onDraw splits the width evenly between the satellites above a baseline that
 * leaves room for the number labels. satelliteColor is the one colour rule, and it is static so
 * the sky plot and the row chart share it and all three views agree. Subclasses reuse the paints,
 * the list and the system flag, which are therefore protected.
 */
package com.rennenia.gpsdata.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.util.AttributeSet;
import android.view.View;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.models.SatelliteModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Signal chart of the satellites in view: one bar per satellite, as high as its C/N0 (up to
 * MAX_SNR) and coloured by its signal, or by its system when the system is shown. The satellite
 * number is written under its bar.
 */
public class SatelliteChartView extends View {
    /** C/N0 at the top of the chart, in dB-Hz. */
    protected static final float MAX_SNR = 50f;

    protected final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always a fresh list built by setSatellitesList, so the caller's list is never kept.
     */
    protected List<SatelliteModel> satellites = new ArrayList<>();
    protected boolean systemVisible;

    public SatelliteChartView(Context context) {
        this(context, null);
    }

    public SatelliteChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The line is one density-independent pixel wide, and the labels are 10 sp so they follow
        // the user's font scale.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        linePaint.setColor(getResources().getColor(R.color.satellites_lines_dark));
        textPaint.setColor(getResources().getColor(R.color.satellites_text_dark));
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Colour bars by system instead of by signal. */
    public void setSystemVisible(boolean systemVisible) {
        this.systemVisible = systemVisible;
        invalidate();
    }

    /** The satellites to draw: SatelliteModel or GpsSatellite items. */
    public void setSatellitesList(List satellitesList) {
        List<SatelliteModel> models = new ArrayList<>();
        for (Object item : satellitesList) {
            models.add(SatelliteModel.of(item));
        }
        this.satellites = models;
        // requestLayout matters for subclasses whose size depends on the count, as the row chart's
        // height does; invalidate alone would not remeasure.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bottom 1.5 text heights hold the numbers, and bar heights run from the baseline up
        // to the top of the view.
        float labelHeight = textPaint.getTextSize() * 1.5f;
        float bottom = getHeight() - labelHeight;
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
        if (satellites.isEmpty()) {
            return;
        }
        // Slots are equal: 10 satellites on a 300 px view give 30 px slots, and each bar is inset
        // 15% per side, so it spans 4.5 to 25.5 px of its slot.
        float barWidth = (float) getWidth() / satellites.size();
        for (int i = 0; i < satellites.size(); i++) {
            SatelliteModel satellite = satellites.get(i);
            // C/N0 is clamped to MAX_SNR, so 60 dB-Hz fills the full height and 25 dB-Hz fills
            // half of it.
            float top = bottom - Math.min(satellite.getSnr(), MAX_SNR) / MAX_SNR * bottom;
            barPaint.setColor(satelliteColor(getContext(), satellite, systemVisible));
            canvas.drawRect(i * barWidth + barWidth * 0.15f, top, (i + 1) * barWidth - barWidth * 0.15f, bottom, barPaint);
            canvas.drawText(String.valueOf(satellite.getPrn()), (i + 0.5f) * barWidth, getHeight() - labelHeight * 0.3f, textPaint);
        }
    }

    /**
     * The colour of a satellite: its system's colour (as in the chart settings legend) when the
     * system is shown, else red, orange, yellow or green for C/N0 below 10, 20, 30 and above.
     */
    public static int satelliteColor(Context context, SatelliteModel satellite, boolean systemVisible) {
        int color;
        if (systemVisible) {
            switch (satellite.getConstellationType()) {
                case GnssStatus.CONSTELLATION_GPS:
                    color = R.color.satellite_system_gps;
                    break;
                case GnssStatus.CONSTELLATION_GLONASS:
                    color = R.color.satellite_system_glonass;
                    break;
                case GnssStatus.CONSTELLATION_QZSS:
                    color = R.color.satellite_system_qzss;
                    break;
                case GnssStatus.CONSTELLATION_BEIDOU:
                    color = R.color.satellite_system_beidou;
                    break;
                case GnssStatus.CONSTELLATION_GALILEO:
                    color = R.color.satellite_system_galileo;
                    break;
                case GnssStatus.CONSTELLATION_IRNSS:
                    color = R.color.satellite_system_irnss;
                    break;
                default:
                    color = R.color.satellite_system_other;
            }
        } else if (satellite.getSnr() < 10) {
            color = R.color.satellite_signal_bad;
        } else if (satellite.getSnr() < 20) {
            color = R.color.satellite_signal_weak;
        } else if (satellite.getSnr() < 30) {
            color = R.color.satellite_signal_fair;
        } else {
            color = R.color.satellite_signal_good;
        }
        // getColor turns the resource id chosen above into the actual colour value.
        return context.getResources().getColor(color);
    }
}
