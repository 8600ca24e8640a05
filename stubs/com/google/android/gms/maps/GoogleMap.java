// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the Maps SDK is not served).
// Nothing is drawn; the map keeps its camera, type, style, padding and my-location state, turns
// taps and drags on its view into map clicks and camera moves, and takes my-location fixes from
// the LocationManager's GPS provider.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private final View surface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean myLocationEnabled;
    private Location myLocation;

    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapClickListener mapClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraChangeListener cameraChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setMyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context, View surface) {
        this.context = context;
        this.surface = surface;
        surface.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY, lastX, lastY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = lastX = event.getX();
                        downY = lastY = event.getY();
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                            dragging = true;
                            if (cameraMoveStartedListener != null) {
                                cameraMoveStartedListener.onCameraMoveStarted(
                                        OnCameraMoveStartedListener.REASON_GESTURE);
                            }
                        }
                        if (dragging) {
                            // The map follows the finger: the centre moves against the drag.
                            double[] centre = toWorld(camera.target, camera.zoom);
                            setCamera(new CameraPosition(fromWorld(centre[0] - (event.getX() - lastX),
                                    centre[1] - (event.getY() - lastY), camera.zoom), camera.zoom));
                            lastX = event.getX();
                            lastY = event.getY();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragging && mapClickListener != null) {
                            mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
                        }
                        return true;
                    // Other touch actions, such as a second finger going down, are not handled, so
                    // there is no pinch zoom, rotate or tilt, which the real map supports by
                    // default.
                    default:
                        return false;
                }
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(
                    OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        setCamera(update.applyTo(camera));
    }

    /** Nothing is drawn, so the animation ends at once at its final position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Returns false, keeping the current style, when the JSON is not an array of style rules
     * each with a "stylers" array; null clears the style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                JSONArray rules = new JSONArray(style.getJson());
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    rule.getJSONArray("stylers");
                }
            } catch (JSONException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    /** The style last set (stand-in only: the real map draws it). */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /**
     * The padding is only stored for turning taps into map points in fromScreen, while the real
     * map also moves its controls and logo inside the padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Needs a location permission, as the real map: throws SecurityException without one. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)
                    && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            final Location known = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (known != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myLocationEnabled && myLocation == null) {
                            setMyLocation(known);
                        }
                    }
                });
            }
        } else if (!enabled && myLocationEnabled) {
            lm.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
        uiSettings.update();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    private void setMyLocation(Location location) {
        myLocation = location;
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** The map has no tiles to wait for: it counts as loaded on the next main-loop turn. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The my-location button: back to the last fix at the current zoom. */
    void onMyLocationButtonClick() {
        // Through moveCamera this is reported as REASON_DEVELOPER_ANIMATION, as are the zoom
        // buttons, while the real map gives REASON_API_ANIMATION for its my-location and zoom
        // buttons.
        if (myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    void onDestroy() {
        if (myLocationEnabled) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            myLocationEnabled = false;
        }
    }

    // Web Mercator in screen pixels: the world is 256 dp wide at zoom 0 and doubles per level.

    private double worldSize(float zoom) {
        return 256.0 * context.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double[] toWorld(LatLng latLng, float zoom) {
        double size = worldSize(zoom);
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return new double[]{(latLng.longitude + 180.0) / 360.0 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private LatLng fromWorld(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double lon = x / size * 360.0 - 180.0;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / size) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, lon);
    }

    /** The camera target sits at the centre of the view inside the padding. */
    private LatLng fromScreen(float x, float y) {
        double[] centre = toWorld(camera.target, camera.zoom);
        float centreX = paddingLeft + (surface.getWidth() - paddingLeft - paddingRight) / 2f;
        float centreY = paddingTop + (surface.getHeight() - paddingTop - paddingBottom) / 2f;
        return fromWorld(centre[0] + x - centreX, centre[1] + y - centreY, camera.zoom);
    }
}
