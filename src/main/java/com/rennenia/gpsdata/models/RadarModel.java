package com.rennenia.gpsdata.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A saved location of the older screens (FragmentRadar, DbHelper): row id, name, position,
 * colour, shown on the radar or not, and whether it is the target.
 */
public class RadarModel {
    private int id;
    private String name;
    private LatLng location;
    private int color;
    private boolean visible;
    private boolean target;

    public RadarModel(int id, String name, LatLng location, int color, boolean visible, boolean target) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.color = color;
        this.visible = visible;
        this.target = target;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isTarget() {
        return target;
    }

    public void setTarget(boolean target) {
        this.target = target;
    }
}
