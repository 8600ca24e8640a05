/*
 * Collects MainActivity's GPS and sensor input in one mutable holder. setLocation, setGnssStatus
 * and setSensorEvent store raw readings as they arrive, and checkSensors records which sensors
 * exist. The getters return the latest values and work out dew point and humidex on each call.
 * Nothing is ever cleared, so each getter keeps returning the last reading until a new one
 * replaces it.
 */
package gpsStartTime;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;

/**
 * What MainActivity knows of the GPS and the sensors: the last fix, the satellite counts, which
 * environment sensors the device has and their last readings. The pages read the sensor
 * availability from it.
 */
public class GpsState {

    private Location location;
    private boolean fixAcquired;
    private int satelliteCount;
    private int usedInFixCount;

    /**
     * All false until checkSensors runs.
     */
    private boolean pressureSensor;
    private boolean temperatureSensor;
    private boolean humiditySensor;
    private boolean rotationSensor;

    /** Compass azimuth in degrees, 0 to 360, clockwise from north. */
    private float azimuth;
    /** hPa (mbar). */
    private float pressure;
    /** °C; NaN until read. */
    private float temperature = Float.NaN;
    /** Relative humidity in %; NaN until read. */
    private float humidity = Float.NaN;
    /** rad/s about the screen axis, counter-clockwise positive. */
    private float turnRate;

    public GpsState() {
    }

    /** Notes which environment sensors the device has. */
    public void checkSensors(SensorManager sensorManager) {
        // rotationSensor reflects the gyroscope, whose z reading becomes the turn rate.
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
        temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null;
        humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null;
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public boolean hasPressureSensor() {
        return pressureSensor;
    }

    /** Ambient (air) temperature. */
    public boolean hasTemperatureSensor() {
        return temperatureSensor;
    }

    /** Relative humidity. */
    public boolean hasHumiditySensor() {
        return humiditySensor;
    }

    /** Gyroscope (turn rate). */
    public boolean hasRotationSensor() {
        return rotationSensor;
    }

    /** fixAcquired: this fix follows no fix or a lost one. */
    public void setLocation(Location location, boolean fixAcquired) {
        this.location = location;
        this.fixAcquired = fixAcquired;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isFixAcquired() {
        return fixAcquired;
    }

    public void setGnssStatus(GnssStatus status) {
        satelliteCount = status.getSatelliteCount();
        // The count is reset before counting, so each status replaces the previous count instead
        // of adding to it.
        usedInFixCount = 0;
        for (int i = 0; i < satelliteCount; i++) {
            if (status.usedInFix(i)) {
                usedInFixCount++;
            }
        }
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public int getUsedInFixCount() {
        return usedInFixCount;
    }

    public void setSensorEvent(SensorEvent event) {
        // Events from any other sensor type are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                float[] rotation = new float[9];
                float[] orientation = new float[3];
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                SensorManager.getOrientation(rotation, orientation);
                // getOrientation gives -180 to 180 degrees. Adding 360 and taking the remainder
                // maps that to 0 to 360: -90 becomes 270 and 45 stays 45.
                azimuth = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
                break;
            case Sensor.TYPE_PRESSURE:
                pressure = event.values[0];
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                temperature = event.values[0];
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                humidity = event.values[0];
                break;
            case Sensor.TYPE_GYROSCOPE:
                // values[2] is the rate about the device z axis, which is perpendicular to the
                // screen.
                turnRate = event.values[2];
                break;
        }
    }

    public float getAzimuth() {
        return azimuth;
    }

    /**
     * Stays 0 until the first pressure event, unlike temperature and humidity, which start as NaN.
     */
    public float getPressure() {
        return pressure;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public float getTurnRate() {
        return turnRate;
    }

    /** Dew point and humidex need both temperature and humidity. */
    public boolean hasDewPoint() {
        return !Float.isNaN(temperature) && !Float.isNaN(humidity);
    }

    /** Magnus formula (b = 17.62, c = 243.12 °C). */
    public float getDewPoint() {
        // Worked example: 20 °C at 50 % gives gamma = ln 0.5 + 352.4 / 263.12 ≈ 0.646 and a dew
        // point of about 9.3 °C. Call this only when hasDewPoint is true, since otherwise NaN
        // passes through.
        double gamma = Math.log(humidity / 100.0) + 17.62 * temperature / (243.12 + temperature);
        return (float) (243.12 * gamma / (17.62 - gamma));
    }

    /** Environment Canada's humidex from temperature and dew point. */
    public float getHumidex() {
        // Vapour pressure in hPa comes from the dew point: at 20 °C with a 9.3 °C dew point it is
        // about 11.7, which gives a humidex of about 20.9.
        double vapourPressure = 6.11 * Math.exp(5417.7530 * (1 / 273.16 - 1 / (273.15 + getDewPoint())));
        return (float) (temperature + 0.5555 * (vapourPressure - 10.0));
    }
}
