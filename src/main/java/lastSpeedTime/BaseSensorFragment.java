/*
 * Declares the first page's display interface, so MainActivity can drive RadarFixFragment or
 * GpsRadarFragment through one type without knowing which set is showing. Almost every method
 * pushes a single value, already in the unit its comment names. getLocationDetails alone goes the
 * other way: it hands back the shown texts as strings in a fixed order, so callers read them by
 * position, and any new field must keep that order. clearGpsValues and updateGpsStatus switch the
 * page between fix and no-fix display, while showSensorViews covers the sensor panel.
 */
package lastSpeedTime;

import androidx.fragment.app.Fragment;

/**
 * The first page of either page set (RadarFixFragment, GpsRadarFragment), as MainActivity calls
 * it: each fix, the satellite counts, the compass and the environment sensor readings.
 */
public abstract class BaseSensorFragment extends Fragment {

    /** Speed in m/s. */
    public abstract void updateSpeed(float speed);

    /** Accuracy in metres. */
    public abstract void updateAccuracy(float accuracy);

    /**
     * The coordinates are in degrees, kept as doubles to match the precision of Location's
     * coordinates.
     */
    public abstract void updateCoordinates(double latitude, double longitude);

    /** Looks up the street address of the position, where the page shows one. */
    public abstract void updateAddress(double latitude, double longitude);

    /** Altitude in metres. */
    public abstract void updateAltitude(double altitude);

    /** The compass image rotation in degrees: 360 minus the azimuth, so north stays north. */
    public abstract void updateBearing(float bearing);

    /** Satellites in view and used in the fix, shown as used/total. */
    public abstract void updateSatellites(int total, int used);

    /** Active (true) or no-fix (false) colours; keepAltitude leaves altitude's active colour. */
    public abstract void updateGpsStatus(boolean active, boolean keepAltitude);

    /** The no-fix values. */
    public abstract void clearGpsValues();

    /** The displayed speed, altitude, latitude, longitude and accuracy, in this order. */
    public abstract String[] getLocationDetails();

    /** Time of day of the fix, in ms since the epoch. */
    public abstract void updateTime(long time);

    /** Age of the fix in ms. */
    public abstract void updateElapsedTime(long elapsed);

    public abstract void updateAccuracyStatus(int accuracyStatus, int accuracy);

    /** Date of the fix: day, month and two-digit year. */
    public abstract void updateDate(String day, String month, String year);

    /** Shows the sensor panel again and marks the sensors the device lacks. */
    public abstract void showSensorViews();

    /** Air pressure in hPa (mbar). */
    public abstract void updatePressure(float pressure);

    /** Air temperature in °C. */
    public abstract void updateTemperature(float temperature);

    /** Relative humidity in %. */
    public abstract void updateHumidity(float humidity);

    /** Dew point in °C. */
    public abstract void updateDewPoint(float dewPoint);

    /** Humidex in °C. */
    public abstract void updateHumidex(float humidex);

    /** Turn rate about the screen axis in rad/s, from the gyroscope. */
    public abstract void updateTurnRate(float turnRate);
}
