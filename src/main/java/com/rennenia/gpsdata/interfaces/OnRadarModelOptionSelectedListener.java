/*
 * Callbacks for the edit and visibility buttons of a RadarModel, each passing that model.
 */
package com.rennenia.gpsdata.interfaces;

import com.rennenia.gpsdata.models.RadarModel;

public interface OnRadarModelOptionSelectedListener {
    void onRadarModelEditBtnClicked(RadarModel radarModel);

    void onRadarModelVisibilityBtnClicked(RadarModel radarModel);
}
