// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (the Maps SDK is not
// served).
package com.google.android.gms.maps.model;

/** Where the camera looks: its target and zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * Unlike the Maps SDK, there is no tilt or bearing here.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
