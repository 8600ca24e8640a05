/*
 * Receives processed sensor readings: movement state with last movement time, compass bearing,
 * pitch and roll, pressure, temperature, humidity and rotation speed.
 */
package com.rennenia.gpsdata.interfaces;

public interface SensorValuesListener {

    void onDeviceMovingChanged(boolean deviceMoving, long lastDeviceMovementTime);

    void onCompassRotationChanged(float rotation);

    void onPitchRollChanged(int pitch, int roll);

    void onPressureChanged(float hPa);

    void onTemperatureChanged(float celsius);

    void onRelativeHumidityChanged(float percent);

    void onRotationSpeedChanged(float rotationSpeed);
}
