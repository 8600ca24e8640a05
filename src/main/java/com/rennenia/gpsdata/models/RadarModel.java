package com.rennenia.gpsdata.models;

import com.google.android.gms.maps.model.LatLng;

import timeToFirstFix.GpsPoint;

/**
 * A saved location of the older screens (FragmentRadar, DbHelper): the same place as GpsPoint,
 * under the older screens' names for its position and target flag.
 */
public class RadarModel extends GpsPoint {

    public RadarModel(int id, String name, LatLng location, int color, boolean visible, boolean target) {
        super(id, name, location, color, visible, target);
    }

    public LatLng getLocation() {
        return getLatLng();
    }

    public void setLocation(LatLng location) {
        setLatLng(location);
    }

    public void setTarget(boolean target) {
        setActive(target);
    }
}
