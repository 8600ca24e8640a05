/*
 * Turns raw Android sensor events into readings for a single SensorValuesListener. The constructor
 * looks up the available sensors, registerListeners subscribes to them and unregisterListeners
 * drops every subscription. Accelerometer and magnetometer samples are low-pass filtered into
 * shared vectors, which drive a rotation matrix remapped to the display rotation; pitch, roll and
 * a smoothed compass bearing come from it. A separate movement detector runs on raw acceleration
 * magnitude. Pressure, temperature and humidity are reported at most once per interval, and
 * gyroscope readings are forwarded unfiltered.
 */
package com.rennenia.gpsdata.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.interfaces.SensorValuesListener;

public class SensorManager implements SensorEventListener {

    private Context context;

    private android.hardware.SensorManager sensorManager;
    /**
     * Minimum gap in milliseconds between reported pressure, temperature or humidity readings,
     * compared against event timestamps converted to milliseconds.
     */
    private final int SENSOR_READING_INTERVAL = 2000;

    private Sensor sensorAccelerometer;
    private boolean hasSensorAccelerometer;
    private Sensor sensorMagnetic;
    private boolean hasSensorMagnetic;
    private Sensor sensorGravity;
    private boolean hasSensorGravity;
    private Sensor sensorPressure;
    private boolean hasSensorPressure;
    private Sensor sensorAmbientTemperature;
    private boolean hasSensorAmbientTemperature;
    private Sensor sensorRelativeHumidity;
    private boolean hasSensorRelativeHumidity;
    private Sensor sensorGyroscope;
    private boolean hasSensorGyroscope;

    private long lastSensorPressureReadingTime;
    private long lastSensorAmbientTemperatureReadingTime;
    private long lastSensorRelativeHumidityReadingTime;

    /**
     * Divisor turning SensorEvent timestamps from nanoseconds into milliseconds: 5,000,000,000 ns
     * becomes 5000 ms.
     */
    private final long NANO_TO_MILISECONDS = 1000000;

    //movement detection
    private boolean deviceMoving;
    private float[] speedGravity;
    private float speedAcc = 0.00f;
    private float speedAccelCurrent;
    private float speedAccelLast;
    private long lastDeviceMovementTime;
    /**
     * Share of the previous filtered value kept per sample, so each new sample adds only 3
     * percent; from zero, a steady 9.81 input reads 0.29 after one sample and reaches about 95
     * percent only after some 100 samples.
     */
    private final float LOW_PASS_ALPHA = 0.97f;

    private float[] gravity;
    private float[] magnetic;
    private SensorValuesListener sensorValuesListener;

    //azimuth (compas)
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currectAzimuth = 0;
    /**
     * SmoothFactorCompass is the fraction of the gap toward a new reading the bearing moves;
     * SmoothThresholdCompass is the gap in degrees beyond which the new reading is taken outright.
     */
    private float SmoothFactorCompass = 0.5f;
    private float SmoothThresholdCompass = 30f;
    /**
     * Smoothed bearing in degrees, starting at 0 and carried between accelerometer events; it is
     * the value reported as compass rotation.
     */
    private float compassLastMeasuredBearing;

    /**
     * The context must be a MainActivity, since onSensorChanged casts it to read the display
     * rotation; no events arrive until registerListeners is called.
     */
    public SensorManager(Context context) {
        this.context = context;
        initSensors(context);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Both filters update before the compass step below, so the compass always uses the latest
        // filtered vectors.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float alpha = LOW_PASS_ALPHA;
            mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
            mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
            mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            final float alpha = LOW_PASS_ALPHA;
            mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0];
            mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1];
            mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2];
        }

        // Compass and pitch/roll are recomputed only on accelerometer events, and only while the
        // filtered field magnitude lies between 25 and 65. Because the filter starts at zero, the
        // first samples are skipped until it climbs past 25.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && mGravity != null && mGeomagnetic != null
                && isMagneticFieldFine(mGeomagnetic)) {
            // Receives the 3x3 rotation matrix as 9 floats in row order.
            float R[] = new float[9];
            boolean success = android.hardware.SensorManager.getRotationMatrix(R,
                    null,
                    mGravity,
                    mGeomagnetic);
            // When no matrix can be built, nothing is reported for this sample and the previous
            // bearing stays.
            if (success) {

                float[] newMatrix = new float[9];
                // Remaps device axes so angles follow the screen as rotated; at ROTATION_90 the
                // device Y axis becomes X and minus X becomes Y.
                switch (((MainActivity) context).getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        android.hardware.SensorManager.remapCoordinateSystem(R,
                                android.hardware.SensorManager.AXIS_X, android.hardware.SensorManager.AXIS_Y, newMatrix);
                        break;

                    case Surface.ROTATION_90:
                        android.hardware.SensorManager.remapCoordinateSystem(R,
                                android.hardware.SensorManager.AXIS_Y, android.hardware.SensorManager.AXIS_MINUS_X, newMatrix);
                        break;

                    case Surface.ROTATION_180:
                        android.hardware.SensorManager.remapCoordinateSystem(R,
                                android.hardware.SensorManager.AXIS_MINUS_X, android.hardware.SensorManager.AXIS_MINUS_Y, newMatrix);
                        break;

                    case Surface.ROTATION_270:
                        android.hardware.SensorManager.remapCoordinateSystem(R,
                                android.hardware.SensorManager.AXIS_MINUS_Y, android.hardware.SensorManager.AXIS_X, newMatrix);
                        break;
                }
                float orientation[] = new float[3];

                android.hardware.SensorManager.getOrientation(newMatrix, orientation);

                //set pitch and roll
                if (sensorValuesListener != null) {
                    // Pitch and roll arrive in radians and are truncated to whole degrees: 0.5 rad
                    // gives 28.
                    sensorValuesListener.onPitchRollChanged((int) Math.toDegrees(orientation[1]), (int) Math.toDegrees(orientation[2]));
                }

                // Azimuth in -π..π becomes 0..360 degrees and is then mirrored: -π/2 gives -90,
                // then 270, then 90. An azimuth of exactly 0 becomes 360.
                float measuredBearing = (float) (orientation[0] * 180f / Math.PI);
                if (measuredBearing < 0)
                    measuredBearing += 360f;
                measuredBearing = 360f - measuredBearing;

                // smooth the bearing, taking the 0/360 wrap-around into account
                if (Math.abs(measuredBearing - compassLastMeasuredBearing) < 180) {
                    if (Math.abs(measuredBearing - compassLastMeasuredBearing) > SmoothThresholdCompass) {
                        compassLastMeasuredBearing = measuredBearing;

                    } else {
                        compassLastMeasuredBearing += SmoothFactorCompass * (measuredBearing - compassLastMeasuredBearing);

                    }
                } else {

                    // 180 or more apart, the short way crosses 0/360, so the real gap is 360 minus
                    // the difference; last 350 and measured 200 give 210, over 30, so 200 is taken
                    // directly.
                    if (360.0 - Math.abs(measuredBearing - compassLastMeasuredBearing) > SmoothThresholdCompass) {
                        compassLastMeasuredBearing = measuredBearing;

                    } else if (compassLastMeasuredBearing>measuredBearing){


                        // Moves up across 360 and wraps: last 350, measured 10 gives (350 + 0.5·20
                        // + 360) % 360 = 0.
                        compassLastMeasuredBearing= (compassLastMeasuredBearing+SmoothFactorCompass*(((360 + measuredBearing - compassLastMeasuredBearing)%360)) + 360) % 360;

                    } else {

                        // Moves down across 0 and wraps: last 10, measured 350 gives (10 − 0.5·20
                        // + 360) % 360 = 0.
                        compassLastMeasuredBearing= (compassLastMeasuredBearing- SmoothFactorCompass*(((360 - measuredBearing + compassLastMeasuredBearing)%360))+ 360) % 360;

                    }

                }
                if (sensorValuesListener != null)
                    sensorValuesListener.onCompassRotationChanged(compassLastMeasuredBearing);
            }






        }

        // Movement uses the raw acceleration magnitude, not the filtered vector, so gravity
        // cancels out in the sample-to-sample delta.
        if (event.sensor == sensorAccelerometer) {
            speedGravity = event.values.clone();
            float x = speedGravity[0];
            float y = speedGravity[1];
            float z = speedGravity[2];
            speedAccelLast = speedAccelCurrent;
            speedAccelCurrent = (float) Math.sqrt((x * x + y * y + z * z));
            float delta = speedAccelCurrent - speedAccelLast;
            // Each step keeps 90 percent of the running value and adds the new delta: a 2 m/s²
            // jump on top of a running value of 0 gives 2, above 1.3, so the device counts as
            // moving. A steady magnitude then decays it, 2 to 1.8 to 1.62 to 1.46 to 1.31,
            // dropping below 1.3 on the next step.
            speedAcc = speedAcc * 0.9f + delta; // perform low-cut filter
            if (speedAcc > 1.3) {
                deviceMoving = true;
                lastDeviceMovementTime = System.currentTimeMillis();
            } else {
                deviceMoving = false;
            }
            // Called on every accelerometer event, changed or not; lastDeviceMovementTime keeps
            // the wall-clock time of the latest moving sample even after moving turns false.
            if (sensorValuesListener != null)
                sensorValuesListener.onDeviceMovingChanged(deviceMoving, lastDeviceMovementTime);
        }

        //pressure
        if (event.sensor == sensorPressure) {
            // Reports only when 2000 ms or more have passed since the last report: a last report
            // at 2500 ms and an event at 5000 ms is a gap of 2500, so it is reported. The last
            // time starts at 0, so the first event is reported once its timestamp reaches 2000 ms.
            if ((event.timestamp / NANO_TO_MILISECONDS) - lastSensorPressureReadingTime >= SENSOR_READING_INTERVAL) {
                lastSensorPressureReadingTime = event.timestamp / NANO_TO_MILISECONDS;
                float hPa = event.values[0];
                if (sensorValuesListener != null)
                    sensorValuesListener.onPressureChanged(hPa);
            }
        }
        //ambient temperature
        else if (event.sensor == sensorAmbientTemperature) {
            if ((event.timestamp / NANO_TO_MILISECONDS) - lastSensorAmbientTemperatureReadingTime >= SENSOR_READING_INTERVAL) {
                lastSensorAmbientTemperatureReadingTime = event.timestamp / NANO_TO_MILISECONDS;
                float celsius = event.values[0];
                if (sensorValuesListener != null)
                    sensorValuesListener.onTemperatureChanged(celsius);
            }
        }
        //relative humidity
        else if (event.sensor == sensorRelativeHumidity) {
            if ((event.timestamp / NANO_TO_MILISECONDS) - lastSensorRelativeHumidityReadingTime >= SENSOR_READING_INTERVAL) {
                lastSensorRelativeHumidityReadingTime = event.timestamp / NANO_TO_MILISECONDS;
                float rPercent = event.values[0];
                if (sensorValuesListener != null)
                    sensorValuesListener.onRelativeHumidityChanged(rPercent);
            }
        }
        //gyroscope
        else if (event.sensor == sensorGyroscope) {
            // values[2] is the rotation rate around the device z axis in radians per second,
            // forwarded on every event without throttling.
            float rotationSpeed = event.values[2];
            if (sensorValuesListener != null)
                sensorValuesListener.onRotationSpeedChanged(rotationSpeed);
        }
    }

    /**
     * A null listener just silences output, since every callback is null-checked.
     */
    public void setSensorValuesListener(SensorValuesListener sensorValuesListener) {
        this.sensorValuesListener = sensorValuesListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Only sensors found at construction are registered. Accelerometer and magnetometer use the
     * fastest rate because the filters, compass and movement detector work per sample; the others
     * use the UI rate.
     */
    public void registerListeners() {
        if (hasSensorPressure)
            sensorManager.registerListener(this, sensorPressure,
                    android.hardware.SensorManager.SENSOR_DELAY_UI);
        if (hasSensorAmbientTemperature)
            sensorManager.registerListener(this, sensorAmbientTemperature,
                    android.hardware.SensorManager.SENSOR_DELAY_UI);
        if (hasSensorRelativeHumidity)
            sensorManager.registerListener(this, sensorRelativeHumidity,
                    android.hardware.SensorManager.SENSOR_DELAY_UI);
        if (hasSensorGyroscope)
            sensorManager.registerListener(this, sensorGyroscope,
                    android.hardware.SensorManager.SENSOR_DELAY_UI);
        if (hasSensorAccelerometer)
            sensorManager.registerListener(this, sensorAccelerometer,
                    android.hardware.SensorManager.SENSOR_DELAY_FASTEST);
        if (hasSensorMagnetic)
            sensorManager.registerListener(this, sensorMagnetic,
                    android.hardware.SensorManager.SENSOR_DELAY_FASTEST);
        if (hasSensorGravity)
            sensorManager.registerListener(this, sensorGravity,
                    android.hardware.SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * One call removes this listener from every sensor it was registered with.
     */
    public void unregisterListeners() {
        sensorManager.unregisterListener(this);
    }

    /**
     * These flags come from whether getDefaultSensor found the sensor at construction, letting
     * callers hide readings that will never arrive.
     */
    public boolean hasSensorPressure() {
        return hasSensorPressure;
    }

    public boolean hasSensorAmbientTemperature() {
        return hasSensorAmbientTemperature;
    }

    public boolean hasSensorRelativeHumidity() {
        return hasSensorRelativeHumidity;
    }

    public boolean hasSensorGyroscope() {
        return hasSensorGyroscope;
    }

    private void initSensors(Context context) {
        // For each sensor type, keeps the default sensor and sets its flag true only when one
        // exists.
        sensorManager = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        //accelerometer
        sensorAccelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensorAccelerometer != null)
            hasSensorAccelerometer = true;
        else
            hasSensorAccelerometer = false;
        //magnetic
        sensorMagnetic = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorMagnetic != null)
            hasSensorMagnetic = true;
        else
            hasSensorMagnetic = false;
        //gravity
        sensorGravity = sensorManager
                .getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensorGravity != null)
            hasSensorGravity = true;
        else
            hasSensorGravity = false;
        //pressure
        sensorPressure = sensorManager
                .getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (sensorPressure != null)
            hasSensorPressure = true;
        else
            hasSensorPressure = false;
        //ambient temperature
        sensorAmbientTemperature = sensorManager
                .getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (sensorAmbientTemperature != null)
            hasSensorAmbientTemperature = true;
        else
            hasSensorAmbientTemperature = false;
        //relative humidity
        sensorRelativeHumidity = sensorManager
                .getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        if (sensorRelativeHumidity != null)
            hasSensorRelativeHumidity = true;
        else
            hasSensorRelativeHumidity = false;
        //gyroscope
        sensorGyroscope = sensorManager
                .getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensorGyroscope != null)
            hasSensorGyroscope = true;
        else
            hasSensorGyroscope = false;
    }

    private float[] lowPass(float[] input, float[] output, float alpha) {
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + (input[i] - output[i]) * alpha;
        }
        return output;
    }

    /**
     * Accepts only a field magnitude between 25 and 65, roughly the range of Earth's field in
     * microtesla; stronger or weaker readings skip the compass update, so the last bearing is
     * held.
     */
    private boolean isMagneticFieldFine(float[] values) {
        double magnitude = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        return magnitude < 65 && magnitude > 25;
    }
}
