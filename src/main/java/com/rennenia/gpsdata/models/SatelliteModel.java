/*
 * Holds one satellite's number, system, C/N0, azimuth and elevation as immutable fields, copied at
 * construction from either a GnssStatus entry or an older GpsSatellite. The chart, row chart and
 * sky plot views can then draw both kinds through one type, and SatelliteModel.of is the bridge
 * they call on each list item.
 */
package com.rennenia.gpsdata.models;

import android.location.GnssStatus;
import android.location.GpsSatellite;

/**
 * One satellite in view, as the satellite pages and their views draw it: its number, its system
 * (a GnssStatus constellation type), its signal (C/N0 in dB-Hz) and its position in the sky.
 * The getters are named as on GpsSatellite, which the older screens hand to the same views.
 */
public class SatelliteModel {
    private final int prn;
    private final int constellationType;
    private final float snr;
    private final float azimuth;
    private final float elevation;

    /**
     * index must lie from 0 to status.getSatelliteCount() - 1, and each value is read from status
     * once, here.
     */
    public SatelliteModel(GnssStatus status, int index) {
        this.prn = status.getSvid(index);
        this.constellationType = status.getConstellationType(index);
        this.snr = status.getCn0DbHz(index);
        this.azimuth = status.getAzimuthDegrees(index);
        this.elevation = status.getElevationDegrees(index);
    }

    public SatelliteModel(GpsSatellite satellite) {
        this.prn = satellite.getPrn();
        // GpsSatellite carries no system, so satelliteColor paints these in the "other" colour
        // when systems are shown.
        this.constellationType = GnssStatus.CONSTELLATION_UNKNOWN;
        this.snr = satellite.getSnr();
        this.azimuth = satellite.getAzimuth();
        this.elevation = satellite.getElevation();
    }

    /** An item of a satellites list: a SatelliteModel, or a GpsSatellite of the older screens. */
    public static SatelliteModel of(Object item) {
        // Anything that is not a GpsSatellite is cast, so a null item stays null and any other
        // type throws ClassCastException.
        return item instanceof GpsSatellite ? new SatelliteModel((GpsSatellite) item) : (SatelliteModel) item;
    }

    public int getPrn() {
        return prn;
    }

    public int getConstellationType() {
        return constellationType;
    }

    public float getSnr() {
        return snr;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getElevation() {
        return elevation;
    }
}
