package lastSpeedTime;

import timeToFirstFix.GpsPoint;

/**
 * Row actions of LocationAdapter that the saved-places page handles.
 */
public interface PlaceCallbacks {
    /** Shows or hides the place on the radar. */
    void onPlaceToggled(GpsPoint place);
}
