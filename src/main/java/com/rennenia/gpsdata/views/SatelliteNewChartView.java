/*
 * Draws the same satellites as horizontal rows instead of vertical bars, with the number on the
 * left, the bar in the middle and the value on the right. It measures its own height from the
 * satellite count, so setSatellitesList's requestLayout resizes it. It replaces the parent's
 * drawing entirely, drawing a thin line under each row instead of one baseline.
 */
package com.rennenia.gpsdata.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.models.SatelliteModel;

/**
 * The signal chart of the bottom sheet: one row per satellite with its number, a bar as long as
 * its C/N0 (coloured as in SatelliteChartView) and its C/N0 in dB-Hz. The view is as tall as its
 * rows, so the sheet grows with the satellites in view.
 */
public class SatelliteNewChartView extends SatelliteChartView {
    private final float rowHeight;
    private final float labelWidth;

    public SatelliteNewChartView(Context context) {
        this(context, null);
    }

    public SatelliteNewChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rowHeight = 24 * density;
        labelWidth = 48 * density;
        // 12 sp replaces the parent's 10 sp label size.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** THEME_TYPE: 1 is the light page, 0, 2 and 3 the dark ones. */
    public void setTheme(int themeType) {
        boolean light = themeType == 1;
        linePaint.setColor(getResources().getColor(light ? R.color.satellites_lines_light : R.color.satellites_lines_dark));
        textPaint.setColor(getResources().getColor(light ? R.color.satellites_text_light : R.color.satellites_text_dark));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is 24 dp per row plus padding. resolveSize caps it at an AT_MOST limit or
        // gives way to an EXACTLY one.
        int height = (int) (satellites.size() * rowHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float valueWidth = labelWidth * 1.5f;
        // The bar gets what the number column (labelWidth) and the value column (1.5 times that)
        // leave: a 360 px width at density 1 gives 360 - 48 - 72 = 240 px.
        float barLength = getWidth() - labelWidth - valueWidth;
        for (int i = 0; i < satellites.size(); i++) {
            SatelliteModel satellite = satellites.get(i);
            float top = getPaddingTop() + i * rowHeight;
            // Setting the baseline a third of the text size below the row middle puts the centre
            // of the digits roughly on it.
            float textY = top + rowHeight / 2 + textPaint.getTextSize() / 3;
            // Both texts share this paint, so its alignment is set before each one.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(satellite.getPrn()), labelWidth * 0.8f, textY, textPaint);
            canvas.drawLine(labelWidth, top + rowHeight, labelWidth + barLength, top + rowHeight, linePaint);
            barPaint.setColor(satelliteColor(getContext(), satellite, systemVisible));
            float end = labelWidth + Math.min(satellite.getSnr(), MAX_SNR) / MAX_SNR * barLength;
            canvas.drawRect(labelWidth, top + rowHeight * 0.2f, end, top + rowHeight * 0.8f, barPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(Math.round(satellite.getSnr()) + " dB-Hz", end + labelWidth * 0.2f, textY, textPaint);
        }
    }
}
