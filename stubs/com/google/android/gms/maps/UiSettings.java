// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the Maps SDK is not served).
package com.google.android.gms.maps;

import android.view.View;

/** The map's controls: the zoom buttons, and the my-location button while my location is on. */
public final class UiSettings {

    private final GoogleMap map;
    private boolean zoomControlsEnabled;
    private View zoomControls;
    private View myLocationButton;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    void attach(View zoomControls, View myLocationButton) {
        this.zoomControls = zoomControls;
        this.myLocationButton = myLocationButton;
        update();
    }

    void update() {
        if (zoomControls != null) {
            zoomControls.setVisibility(zoomControlsEnabled ? View.VISIBLE : View.GONE);
            // Visibility follows only the map's my-location flag; the Maps SDK also has
            // setMyLocationButtonEnabled, which this stub lacks.
            myLocationButton.setVisibility(map.isMyLocationEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        update();
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
