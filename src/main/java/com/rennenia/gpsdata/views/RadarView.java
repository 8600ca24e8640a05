/*
 * Draws three range rings and a cross, then plots each visible GpsPoint around the last fix. The
 * page feeds it the places, the fix and the compass rotation through setters, each of which only
 * stores the value and invalidates. All geometry is worked out again in onDraw through
 * placeOnRadar, which turns a place into a distance and a screen angle. No places are drawn until
 * a fix has been set.
 */
package com.rennenia.gpsdata.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import timeToFirstFix.GpsPoint;

/**
 * A radar around the current fix: each shown place (a GpsPoint; RadarModel is one) is drawn in its
 * colour at its bearing, turned by the rotation angle like the compass image under it, and at its
 * distance scaled to the farthest shown place. The target also gets a line from the centre.
 */
public class RadarView extends View {
    private static final int RINGS = 3;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Raw list of GpsPoint items; every item is cast to GpsPoint when it is drawn.
     */
    private List radarModelList = new ArrayList();
    private Location location;
    private float rotationAngle;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.GRAY);
        ringPaint.setStrokeWidth(2);
        pointPaint.setStyle(Paint.Style.FILL);
        // The stroke width only matters for the target line, since the dots are filled.
        pointPaint.setStrokeWidth(3);
    }

    /** The places to draw: GpsPoint items, RadarModel among them. */
    public void setRadarModelList(List radarModelList) {
        this.radarModelList = radarModelList;
        invalidate();
    }

    /** The fix at the centre. */
    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    /** The compass rotation in degrees (minus the azimuth, so north stays north). */
    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    public void reset() {
        refresh();
    }

    /**
     * Where the place lies from the fix: {distance in metres, screen angle in degrees clockwise
     * from the top}, or null when it is hidden or there is no fix.
     */
    public float[] placeOnRadar(Object place) {
        if (location == null || !isShown(place)) {
            return null;
        }
        LatLng latLng = ((GpsPoint) place).getLatLng();
        float[] results = new float[2];
        // results[0] is the distance in metres and results[1] the initial bearing in degrees from
        // north. Adding the rotation turns the bearing with the compass: a place due east (90)
        // with rotation -30 lands at 60, right of the top.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latLng.latitude, latLng.longitude, results);
        return new float[]{results[0], results[1] + rotationAngle};
    }

    private static boolean isShown(Object place) {
        return ((GpsPoint) place).isVisible();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        for (int i = 1; i <= RINGS; i++) {
            canvas.drawCircle(cx, cy, radius * i / RINGS, ringPaint);
        }
        canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, ringPaint);

        // The first pass finds the farthest shown place, so that it lands on the outer ring and
        // all the others scale against it.
        float maxDistance = 0;
        for (Object place : radarModelList) {
            float[] polar = placeOnRadar(place);
            if (polar != null) {
                maxDistance = Math.max(maxDistance, polar[0]);
            }
        }
        for (Object place : radarModelList) {
            float[] polar = placeOnRadar(place);
            if (polar == null) {
                continue;
            }
            // When no distance is above zero, every dot goes to the centre rather than dividing by
            // zero. For example, 500 m against a 1000 m maximum gives half the radius.
            float r = maxDistance > 0 ? radius * polar[0] / maxDistance : 0;
            double angle = Math.toRadians(polar[1]);
            // Angle 0 points up and grows clockwise. sin gives the rightward offset and cos the
            // upward one, which is subtracted because screen y grows downward.
            float x = cx + (float) (r * Math.sin(angle));
            float y = cy - (float) (r * Math.cos(angle));
            boolean target = ((GpsPoint) place).isTarget();
            pointPaint.setColor(((GpsPoint) place).getColor());
            if (target) {
                canvas.drawLine(cx, cy, x, y, pointPaint);
            }
            canvas.drawCircle(x, y, target ? 14 : 9, pointPaint);
        }
    }
}
