/*
 * Shows GPS readings (coordinates, altitude, satellite counts, accuracy, speed, bearing) and
 * environmental sensor readings in text and image views that it looks up through the host activity
 * rather than through its own inflated view. The host MainActivity pushes new values through the
 * public update methods, and each one formats its value with the shared Formatter instance before
 * setting the text. initWidgets, run from onActivityCreated, binds every view field, and the
 * update methods dereference those fields, so initWidgets has to run first. The seven GPS texts
 * survive recreation through the Bundle keys below. Sensor fields with no backing hardware are
 * greyed out with a small no-sensor label, either at start-up in premium mode or later through
 * switchToPremium.
 */
package com.rennenia.gpsdata.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.helpers.Formatter;
import com.rennenia.gpsdata.managers.SensorManager;

public class FragmentInfo extends Fragment {

    /**
     * Bundle keys for saved text. The latitude through bearing keys are written in
     * onSaveInstanceState and read back in onActivityCreated, so a key must match in both places.
     */
    private final String SAVE_TAG_LATITUDE = "latitude";
    private final String SAVE_TAG_LONGITUDE = "longitude";
    private final String SAVE_TAG_ALTITUDE = "altitude";
    private final String SAVE_TAG_FIXED_ALL = "fixed_all";
    private final String SAVE_TAG_ACCURACY = "accuracy";
    private final String SAVE_TAG_SPEED = "speed";
    private final String SAVE_TAG_BEARING = "bearing";
    private final String SAVE_TAG_PRESSURE = "pressure";
    private final String SAVE_TAG_TEMPERATURE = "temperature";
    private final String SAVE_TAG_HUMIDITY = "humidity";
    private final String SAVE_TAG_HUMIDEX = "humidex";
    private final String SAVE_TAG_DEWPOINT = "dewpoint";
    private final String SAVE_TAG_ROTATION = "rotation";

    /**
     * Bound in initWidgets through getActivity().findViewById, so these resolve only once the
     * inflated layout is part of the activity's view hierarchy.
     */
    private TextView latitudeTv;
    private TextView longitudeTv;
    private TextView altitudeTv;
    private TextView fixedAllTv;
    private TextView accuracyTv;
    private TextView speedTv;
    private TextView bearingTv;
    private TextView pressureTv;
    private TextView temperatureTv;
    private TextView humidityTv;
    private TextView humidexTv;
    private TextView dewPointTv;
    private TextView rotationTv;
    private ImageView compassImg;
    private ImageView humidexImgView;
    private ImageView dewPointImgView;
    private ImageView rotationImgView;

    private boolean wasFirstFix ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views are bound here rather than in onCreateView because lookups go through the
        // activity, and the fragment's view is only reachable that way after it has been attached.
        super.onActivityCreated(savedInstanceState);

        initWidgets();
        Log.d("GpsDataRadarFix","eeeeee");
        // Only the seven GPS values are restored, and initWidgets must already have run for the
        // fields to be non-null. Sensor fields keep their layout text, or the no-sensor label set
        // by initWidgets, until the next update call.
        if (savedInstanceState != null) {
            Log.d("GpsDataRadarFix","Got saved instance state");
            latitudeTv.setText(savedInstanceState.getString(SAVE_TAG_LATITUDE));
            longitudeTv.setText(savedInstanceState.getString(SAVE_TAG_LONGITUDE));
            altitudeTv.setText(savedInstanceState.getString(SAVE_TAG_ALTITUDE));
            fixedAllTv.setText(savedInstanceState.getString(SAVE_TAG_FIXED_ALL));
            accuracyTv.setText(savedInstanceState.getString(SAVE_TAG_ACCURACY));
            speedTv.setText(savedInstanceState.getString(SAVE_TAG_SPEED));
            bearingTv.setText(savedInstanceState.getString(SAVE_TAG_BEARING));

        }

        // Only the inactive colour is applied here. When the activity already reports a fix, the
        // GPS views keep their layout colour until updateWithGpsFixed(true) is called.
        if(!((MainActivity)getActivity()).isGpsFix()) {
            updateWithGpsFixed(false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("GpsDataRadarFix","yyyyy");
        // super is called first. Any exception after that, such as one from a view field that
        // initWidgets has not set, is logged and swallowed, so the bundle may hold only the keys
        // written before the failure.
        try {
            super.onSaveInstanceState(outState);
            outState.putString(SAVE_TAG_LATITUDE, latitudeTv.getText().toString());
            outState.putString(SAVE_TAG_LONGITUDE, longitudeTv.getText().toString());
            outState.putString(SAVE_TAG_ALTITUDE, altitudeTv.getText().toString());
            outState.putString(SAVE_TAG_FIXED_ALL, fixedAllTv.getText().toString());
            outState.putString(SAVE_TAG_ACCURACY, accuracyTv.getText().toString());
            outState.putString(SAVE_TAG_SPEED, speedTv.getText().toString());
            outState.putString(SAVE_TAG_BEARING, bearingTv.getText().toString());
            Log.d("GpsDataRadarFix","Saved instance state");
        } catch (Exception exc) {
            Log.d("GpsDataRadarFix","Error while saving instance state: "+exc.toString());
            exc.printStackTrace();
        }
    }

    /**
     * Returns the displayed, already formatted text rather than raw numbers, in the fixed order
     * speed, altitude, latitude, longitude, accuracy. Callers must index by that position.
     */
    public String[] getInfos() {
        return new String[] {
                speedTv.getText().toString(),
                altitudeTv.getText().toString(),
                latitudeTv.getText().toString(),
                longitudeTv.getText().toString(),
                accuracyTv.getText().toString()
        };
    }

    public void updateWithGpsFixed(boolean fixed) {
        // Recolours the six GPS views only. bearingTv and the sensor views are never touched by
        // the fix state.
        if(fixed) {
            // Change TextViews color to active
            latitudeTv.setTextColor(getResources().getColor(R.color.colorAccent));
            longitudeTv.setTextColor(getResources().getColor(R.color.colorAccent));
            altitudeTv.setTextColor(getResources().getColor(R.color.colorAccent));
            fixedAllTv.setTextColor(getResources().getColor(R.color.colorAccent));
            accuracyTv.setTextColor(getResources().getColor(R.color.colorAccent));
            speedTv.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            // Change TextViews color to not active
            latitudeTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            longitudeTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            altitudeTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            fixedAllTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            accuracyTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            speedTv.setTextColor(getResources().getColor(R.color.colorNotActive));
        }
    }

    public void updateCoordinates(double latitude, double longitude) {
        // The formatter returns a two-element array, with the latitude text at index 0 and the
        // longitude text at index 1.
        String coordinates[] = Formatter.getInstance(getActivity()).getFormattedLocationInDegree(latitude, longitude);
        latitudeTv.setText(coordinates[0]);
        longitudeTv.setText(coordinates[1]);
    }

    public void updateAltitude(double altitude) {
        altitudeTv.setText(Formatter.getInstance(getActivity()).formatAltitude(altitude));
    }

    public void updateSatellites(int satellites, int satellitesInFix) {
        // Used satellites come first. For example, 7 of 12 visible satellites shows "7/12".
        fixedAllTv.setText(satellitesInFix + "/" + satellites);
    }

    public void updateAccuracy(float accuracy) {
        accuracyTv.setText(Formatter.getInstance(getActivity()).formatAccuracy(accuracy));
    }

    public void updateSpeed(float speed) {
        speedTv.setText(Formatter.getInstance(getActivity()).formatSpeed(speed));
    }

    public void updatePitchRoll(int pitch, int roll) {

    }

    public void updateBearing(float bearing) {
        // View.setRotation takes degrees clockwise, so a bearing of 90 turns the compass image a
        // quarter turn to the right.
        compassImg.setRotation(bearing);
        bearingTv.setText(Formatter.getInstance(getActivity()).formatBearing(bearing));
    }

    public void updatePressure(float pressure) {
        pressureTv.setText(Formatter.getInstance(getActivity()).formatPressure(pressure));
    }

    public void updateTemperature(float temp) {
        temperatureTv.setText(Formatter.getInstance(getActivity()).formatTemperature(temp));
    }

    public void updateHumidity(float humidity) {
        humidityTv.setText(Formatter.getInstance(getActivity()).formatHumidity(humidity));
    }

    public void updateHumidex(float humidex) {
        // Humidex is shown through formatTemperature, so it follows the same unit setting as the
        // temperature field.
        humidexTv.setText(Formatter.getInstance(getActivity()).formatTemperature(humidex));
    }

    public void updateDewPoint(float dewPoint) {
        // Dew point is a temperature too, so it uses the same formatter and units as temperature
        // and humidex.
        dewPointTv.setText(Formatter.getInstance(getActivity()).formatTemperature(dewPoint));
    }

    public void updateRotationalSpeed(float rotationRate) {
        rotationTv.setText(Formatter.getInstance(getActivity()).formatRotationalSpeed(rotationRate));
    }

    public void switchToPremium() {
        // Reveals the premium section and then repeats the greying that initWidgets applies when
        // premium is already active at start-up. The two blocks must be changed together to stay
        // consistent.
        getActivity().findViewById(R.id.premium_layout).setVisibility(View.VISIBLE);

        SensorManager appSensorManager = ((MainActivity)getActivity()).getAppSensorManager();

        // The no-sensor string is shrunk to half size across its whole length. The same Spannable
        // instance is set on every view that lacks a sensor.
        Spannable span = new SpannableString(getString(R.string.no_sensor));
        span.setSpan(new RelativeSizeSpan(0.5f), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // If both sensors are missing, both fields are greyed. Otherwise the else-if greys at most
        // one. For example, with pressure present and temperature absent, only the temperature
        // field is greyed.
        if(!appSensorManager.hasSensorAmbientTemperature() && !appSensorManager.hasSensorPressure()) {
            pressureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            temperatureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            pressureTv.setText(span);
            temperatureTv.setText(span);
            ((ImageView)getActivity().findViewById(R.id.pressure_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            ((ImageView)getActivity().findViewById(R.id.temperature_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
        } else {
            if(!appSensorManager.hasSensorPressure()) {
                pressureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                pressureTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.pressure_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            } else if(!appSensorManager.hasSensorAmbientTemperature()) {
                temperatureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                temperatureTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.temperature_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            }
        }

        // Humidex depends on both humidity and temperature. Without humidity, both the humidity
        // and humidex fields are greyed. With humidity but no temperature, only humidex is greyed.
        if(!appSensorManager.hasSensorRelativeHumidity()) {
            humidityTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            humidexTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            humidityTv.setText(span);
            humidexTv.setText(span);
            ((ImageView)getActivity().findViewById(R.id.humidity_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            ((ImageView)getActivity().findViewById(R.id.humidex_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
        } else {
            if(!appSensorManager.hasSensorAmbientTemperature()) {
                humidexTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                humidexTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.humidex_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            }
        }

        // Dew point needs both humidity and temperature, and rotation needs the gyroscope. This
        // branch covers the case where both are unavailable, and the else branch checks each on
        // its own. For example, with humidity and gyroscope present but no temperature, only dew
        // point is greyed.
        if ((!appSensorManager.hasSensorRelativeHumidity() || !appSensorManager.hasSensorAmbientTemperature()) && !appSensorManager.hasSensorGyroscope()) {
            dewPointTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            rotationTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            dewPointTv.setText(span);
            rotationTv.setText(span);
            ((ImageView)getActivity().findViewById(R.id.dewpoint_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            ((ImageView)getActivity().findViewById(R.id.rotation_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
        } else {

            if(!appSensorManager.hasSensorRelativeHumidity() || !appSensorManager.hasSensorAmbientTemperature()) {
                dewPointTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                dewPointTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.dewpoint_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            }

            if(!appSensorManager.hasSensorGyroscope()) {
                rotationTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                rotationTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.rotation_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            }
        }
    }

    private void showInfoDialog(String title, String info) {
        // The dialog cannot be cancelled by back or by an outside tap, so the OK button is its
        // only way out.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(info);


        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void initWidgets() {
        // Every lookup goes through the activity, so the ids must exist in the activity's current
        // view tree. A missing id leaves a field null.
        latitudeTv = getActivity().findViewById(R.id.latitude_value_tv);
        longitudeTv = getActivity().findViewById(R.id.longitude_value_tv);
        altitudeTv = getActivity().findViewById(R.id.altitude_value_tv);
        fixedAllTv = getActivity().findViewById(R.id.satellites_value_tv);
        accuracyTv = getActivity().findViewById(R.id.accuracy_value_tv);
        speedTv = getActivity().findViewById(R.id.speed_value_tv);
        bearingTv = getActivity().findViewById(R.id.bearing_value_tv);
        pressureTv = getActivity().findViewById(R.id.pressure_value_tv);
        temperatureTv = getActivity().findViewById(R.id.temperature_value_tv);
        humidityTv = getActivity().findViewById(R.id.humidity_value_tv);
        humidexTv = getActivity().findViewById(R.id.humidex_value_tv);
        dewPointTv = getActivity().findViewById(R.id.dewpoint_value_tv);
        rotationTv = getActivity().findViewById(R.id.rotation_value_tv);
        compassImg = getActivity().findViewById(R.id.compass_img);
        humidexImgView = getActivity().findViewById(R.id.humidex_img);
        // The title's unit tag follows the temperature preference, while the description text is
        // the same for both units.
        humidexImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The preference is stored as a string. An unset value defaults to "0", which
                // shows Celsius, and any other value shows Fahrenheit.
                if(settings.getString("temperature_units_prefs", "0").equals("0")) {
                    showInfoDialog(getString(R.string.humidex_info_title) + " ["+getString(R.string.celsius)+"]", getString(R.string.humidex_desc));
                } else {
                    showInfoDialog(getString(R.string.humidex_info_title) + " ["+getString(R.string.fahrenheit)+"]", getString(R.string.humidex_desc));
                }


            }
        });
        dewPointImgView = getActivity().findViewById(R.id.dewpoint_img);
        dewPointImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Same unit rule as the humidex dialog: "0" or unset means Celsius, and anything
                // else means Fahrenheit.
                if(settings.getString("temperature_units_prefs", "0").equals("0")) {
                    showInfoDialog(getString(R.string.dewpoint_info_title) + " ["+getString(R.string.celsius)+"]", getString(R.string.dewpoint_desc));
                } else {
                    showInfoDialog(getString(R.string.dewpoint_info_title) + " ["+getString(R.string.fahrenheit)+"]", getString(R.string.dewpoint_desc));
                }
            }
        });
        rotationImgView = getActivity().findViewById(R.id.rotation_img);
        rotationImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation has no unit variant, so the dialog is opened unconditionally.
                showInfoDialog(getString(R.string.rotation_info_title), getString(R.string.rotation_desc));
            }
        });

        // In premium mode the sensor fields that lack hardware are greyed with the no-sensor
        // label. In free mode the whole premium section is hidden, but its views stay bound and
        // update calls still set their text.
        if(Settings.isPremiumVersion(getContext())) {
            Spannable span = new SpannableString(getString(R.string.no_sensor));
            span.setSpan(new RelativeSizeSpan(0.5f), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SensorManager appSensorManager = ((MainActivity)getActivity()).getAppSensorManager();

            // Same pressure and temperature rule as in switchToPremium: both fields are greyed
            // when both sensors are absent, otherwise only the missing one.
            if(!appSensorManager.hasSensorAmbientTemperature() && !appSensorManager.hasSensorPressure()) {
                pressureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                temperatureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                pressureTv.setText(span);
                temperatureTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.pressure_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                ((ImageView)getActivity().findViewById(R.id.temperature_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            } else {
                if(!appSensorManager.hasSensorPressure()) {
                    pressureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                    pressureTv.setText(span);
                    ((ImageView)getActivity().findViewById(R.id.pressure_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                } else if(!appSensorManager.hasSensorAmbientTemperature()) {
                    temperatureTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                    temperatureTv.setText(span);
                    ((ImageView)getActivity().findViewById(R.id.temperature_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                }
            }

            // Humidity alone greys both humidity and humidex, while a missing temperature sensor
            // greys only humidex.
            if(!appSensorManager.hasSensorRelativeHumidity()) {
                humidityTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                humidexTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                humidityTv.setText(span);
                humidexTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.humidity_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                ((ImageView)getActivity().findViewById(R.id.humidex_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            } else {
                if(!appSensorManager.hasSensorAmbientTemperature()) {
                    humidexTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                    humidexTv.setText(span);
                    ((ImageView)getActivity().findViewById(R.id.humidex_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                }
            }

            // Dew point needs humidity and temperature, and rotation needs the gyroscope. The
            // first branch handles both being unavailable, and the else branch handles each one
            // separately.
            if ((!appSensorManager.hasSensorRelativeHumidity() || !appSensorManager.hasSensorAmbientTemperature()) && !appSensorManager.hasSensorGyroscope()) {
                dewPointTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                rotationTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                dewPointTv.setText(span);
                rotationTv.setText(span);
                ((ImageView)getActivity().findViewById(R.id.dewpoint_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                ((ImageView)getActivity().findViewById(R.id.rotation_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
            } else {

                if(!appSensorManager.hasSensorRelativeHumidity() || !appSensorManager.hasSensorAmbientTemperature()) {
                    dewPointTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                    dewPointTv.setText(span);
                    ((ImageView)getActivity().findViewById(R.id.dewpoint_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                }

                if(!appSensorManager.hasSensorGyroscope()) {
                    rotationTv.setTextColor(getResources().getColor(R.color.colorNotActive));
                    rotationTv.setText(span);
                    ((ImageView)getActivity().findViewById(R.id.rotation_img)).setColorFilter(getResources().getColor(R.color.colorNotActive));
                }
            }


        } else {
            // GONE removes the section from layout entirely, so it takes no space, unlike
            // INVISIBLE.
            getActivity().findViewById(R.id.premium_layout).setVisibility(View.GONE);
        }


    }
}
