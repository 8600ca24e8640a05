/*
 * Shows a radar-style screen of the current position and, when sensors are enabled, environmental
 * readings, writing into text and image views that it looks up in the host activity's layout. The
 * host pushes values in through the update methods, and each one formats its value with
 * UnitFormatter and sets one bound view; updateAddress also runs a reverse-geocoding lookup on a
 * background thread. The lifecycle order matters: onCreateView picks a layout by theme, then
 * onActivityCreated resolves theme colors before it binds views and greys out absent sensors, and
 * onResume redraws coordinates and sensor panels once viewCreated is set. The displayed texts are
 * what gets saved as instance state, while the raw latitude and longitude fields feed coordinate
 * redrawing and the maps-search menu item.
 */
package app.gpsdata.ui;

import gpsStartTime.GpsState;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lastSpeedTime.BaseSensorFragment;
import app.display.UnitFormatter;
import app.display.ViewStyler;
import prefs.AppPrefs;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Receives GPS and sensor callbacks declared by BaseSensorFragment and also builds a context menu
 * for copying or sharing the shown coordinates. It reads the host activity's state through
 * MainActivity casts, so it only works when attached to that activity.
 */
public class GpsRadarFragment extends BaseSensorFragment {

    private ImageView compassImageView;
    private ImageView radarImageView;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView altitudeView;
    private TextView fixedAllView;
    private TextView accuracyView;
    private TextView speedView;
    private TextView timeView;
    private TextView elapsedTimeView;
    private TextView dateView;
    private TextView addressLineView;
    private TextView addressDetailView;
    private TextView bearingView;
    private TextView bearingDegreesView;
    private TextView humidityView;
    private TextView dewPointView;
    private TextView humidexView;
    private TextView turnRateView;
    private TextView pressureView;
    private TextView temperatureView;

    /**
     * Set in onViewCreated; until then onResume skips clearing GPS values and refreshing sensor
     * panels, because those touch views that may not exist yet.
     */
    private boolean viewCreated = false;
    /**
     * Wall-clock millis of the last address shown on screen. It starts at 0, so the first
     * updateAddress call always runs a lookup.
     */
    private long lastAddressTime;

    /**
     * Holds a color resource id, not a resolved color; it is passed through
     * getResources().getColor at each use. It stays 0 until applyThemeColors sees a known theme,
     * and updateGpsStatus treats 0 as not ready.
     */
    private int activeTextColor;
    private int inactiveTextColor;

    /**
     * Last raw coordinates from updateCoordinates. A value of 0 in either field is treated by
     * onResume as no position yet, and the maps menu item builds its query from these numbers
     * rather than from the displayed text.
     */
    private double latitudeValue;
    private double longitudeValue;

    /**
     * Bundle keys under which onSaveInstanceState stores the displayed texts and onActivityCreated
     * reads them back; only the first seven keys are used that way by the code here.
     */
    private final String latitudeKey = "latitude";
    private final String longitudeKey = "longitude";
    private final String altitudeKey = "altitude";
    private final String fixedAllKey = "fixed_all";
    private final String accuracyKey = "accuracy";
    private final String speedKey = "speed";
    private final String bearingKey = "bearing";
    private final String pressureKey = "pressure";
    private final String temperatureKey = "temperature";
    private final String humidityKey = "humidity";
    private final String humidexKey = "humidex";
    private final String dewpointKey = "dewpoint";
    private final String rotationKey = "rotation";

    public GpsRadarFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (AppPrefs.getPreferences(getContext()).getInt("THEME_TYPE", 1) == 1) {
            view = inflater.inflate(R.layout.gps_radar, container, false);
        } else {
            view = inflater.inflate(R.layout.gps_radar_text, container, false);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        // The order is needed: applyThemeColors must set the color resource ids before bindViews
        // runs, because bindViews greys missing sensors with inactiveTextColor, and the views must
        // be bound before saved texts can be restored into them.
        super.onActivityCreated(savedInstance);
        applyThemeColors(AppPrefs.getPreferences(getContext()).getInt("THEME_TYPE", 1));
        bindViews();
        applyHeaderBackground(AppPrefs.getPreferences(getContext()).getInt("THEME_TYPE", 1));

        // Restores the saved display strings as they were. The commas in coordinates are replaced
        // by dots the same way updateCoordinates does, so a saved "48,1234568" comes back as
        // "48.1234568".
        if (savedInstance != null) {
            Log.d("GpsDataRadarFix", "Got saved instance state");
            String valLatitude = savedInstance.getString(latitudeKey);
            if (valLatitude != null) {
                latitudeView.setText(valLatitude.replace(",","."));
            }

            String valLongitude = savedInstance.getString(longitudeKey);
            if (valLongitude != null) {
                longitudeView.setText(valLongitude.replace(",","."));
            }

            altitudeView.setText(savedInstance.getString(altitudeKey));
            fixedAllView.setText(savedInstance.getString(fixedAllKey));
            accuracyView.setText(savedInstance.getString(accuracyKey));
            speedView.setText(savedInstance.getString(speedKey));
            bearingView.setText(savedInstance.getString(bearingKey));
        }

        // When GPS is off at start the position fields are greyed, but keepAltitude has no effect
        // in the inactive branch, so the altitude is greyed too.
        if (!((MainActivity) getActivity()).isGpsEnabled()) {
            updateGpsStatus(false, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outsState) {
        // If the views were never bound, getText throws NullPointerException here; it is caught
        // and logged, so only the state from super is saved and the fragment keeps going.
        try {
            super.onSaveInstanceState(outsState);
            outsState.putString(latitudeKey, latitudeView.getText().toString());
            outsState.putString(longitudeKey, longitudeView.getText().toString());
            outsState.putString(altitudeKey, altitudeView.getText().toString());
            outsState.putString(fixedAllKey, fixedAllView.getText().toString());
            outsState.putString(accuracyKey, accuracyView.getText().toString());
            outsState.putString(speedKey, speedView.getText().toString());
            outsState.putString(bearingKey, bearingView.getText().toString());

            Log.d("GpsDataRadarFix", "Saved instance state");
        } catch(Exception exc) {
            Log.d("GpsDataRadarFix", "Error while saving instance state: " + exc.toString());
            exc.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the coordinates so a change to coordinate_types_prefs made elsewhere shows on
        // return; it is skipped while either coordinate is exactly 0, which also skips a real
        // position on the equator or prime meridian.
        if (latitudeValue != 0d && longitudeValue != 0d) {
            if (AppPrefs.getPreferences(getContext()).getString("coordinate_types_prefs", "0").equals("0")) {
                String[] coordinates = UnitFormatter.getInstance(getActivity()).formatCoordinates(latitudeValue, longitudeValue);
                latitudeView.setText(coordinates[0].replace(",","."));
                longitudeView.setText(coordinates[1].replace(",","."));
            } else {
                // The pattern gives seven decimal places and DecimalFormat uses the default
                // locale's decimal separator; the replace below turns a comma into a dot, so
                // 48.123456789 becomes "48.1234568" in any locale (half-even rounding).
                String format = (latitudeValue+"").contains(",") ? "#,0000000" : "#.0000000";
                NumberFormat coordinateFormat = new DecimalFormat(format);

                String latString = coordinateFormat.format(latitudeValue);
                String lonString = coordinateFormat.format(longitudeValue);

                latitudeView.setText(latString.replace(",","."));
                longitudeView.setText(lonString.replace(",","."));
            }
        }

        // Without a current fix the stale position values are greyed and the placeholders are
        // reset, rather than showing old data as live.
        if (viewCreated && !((MainActivity) getActivity()).hasLocationFix()) {
            clearGpsValues();
        }

        if (viewCreated) {
            if (AppPrefs.isSensorsEnabled(getContext())) {
                updateSensorViews();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Themes 2 and 3 recolor and refont the whole inflated view tree; theme 1 keeps the
        // layout's own styling.
        int theme = AppPrefs.getPreferences(getContext()).getInt("THEME_TYPE", 1);
        if (theme > 1) {
            ViewStyler.applyTextColorAndFont(getContext(), view, R.color.textColorTextTheme);
        }

        viewCreated = true;
    }

    /**
     * Only theme 3 changes the flipper background. The view is looked up in the activity, so the
     * activity layout must already contain radarFlipper when this runs.
     */
    public void applyHeaderBackground(int theme) {
        if (theme == 3) {
            getActivity().findViewById(R.id.radarFlipper).setBackgroundColor(getResources().getColor(R.color.cardHeaderBackgroundDark));
        }
    }

    /**
     * Maps theme 1 to the default sensor colors and themes 2 and 3 to the themed pair. Any other
     * value returns early and leaves the previous ids in place, which are 0 on first use, and that
     * keeps updateGpsStatus from recoloring anything.
     */
    public void applyThemeColors(int theme) {
        int activeColor;
        int inactiveColor;

        switch (theme) {
            case 1:
                activeColor = R.color.activeSensor;
                inactiveColor = R.color.inactiveSensor;
                break;

            case 2:
            case 3:
                activeColor = R.color.activeSensorTheme;
                inactiveColor = R.color.inactiveSensorTheme;
                break;

            default: return;
        }

        activeTextColor = activeColor;
        inactiveTextColor = inactiveColor;
    }

    /**
     * All views are found through getActivity(), not the fragment's own view, so this must run
     * after the fragment's layout is attached to the activity, which is why onActivityCreated
     * calls it. The field names and the layout ids are paired exactly as written here.
     */
    private void bindViews() {
        latitudeView = getActivity().findViewById(R.id.latitudeRadarValue);
        longitudeView = getActivity().findViewById(R.id.longitudeRadarValue);
        altitudeView = getActivity().findViewById(R.id.altitudeTextValue);
        fixedAllView = getActivity().findViewById(R.id.fixedRadarValue);
        accuracyView = getActivity().findViewById(R.id.accuracyRadarValue);
        speedView = getActivity().findViewById(R.id.speedRadarValue);
        bearingView = getActivity().findViewById(R.id.bearingTextValue);
        bearingDegreesView = getActivity().findViewById(R.id.pressureText);
        pressureView = getActivity().findViewById(R.id.temperatureValue);
        temperatureView = getActivity().findViewById(R.id.windChillValue);
        humidityView = getActivity().findViewById(R.id.humidexValue);
        dewPointView = getActivity().findViewById(R.id.dewpointValue);
        humidexView = getActivity().findViewById(R.id.pressureValue);
        turnRateView = getActivity().findViewById(R.id.humidityValue);

        timeView = getActivity().findViewById(R.id.timeRadarValue);
        elapsedTimeView = getActivity().findViewById(R.id.elapsedRadarValue);
        dateView = getActivity().findViewById(R.id.dateRadarValue);
        addressLineView = getActivity().findViewById(R.id.textAddressLine);
        addressDetailView = getActivity().findViewById(R.id.textAddressLineTwo);
        compassImageView = getActivity().findViewById(R.id.compassImg);

        radarImageView = getActivity().findViewById(R.id.radarImage);

        // Without a magnetic field sensor there is no compass heading, so the circle image around
        // the compass is hidden.
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        Sensor magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (magnetic == null) {
            getActivity().findViewById(R.id.circleImg).setVisibility(View.GONE);
        }

        radarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // From API level N the menu can be anchored at a position, here the radar
                    // image's top-left corner; older releases only have the unanchored overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        getActivity().findViewById(R.id.gpsRadarLayout).showContextMenu(radarImageView.getX(), radarImageView.getY());
                    } else {
                        getActivity().findViewById(R.id.gpsRadarLayout).showContextMenu();
                    }
                }
            }
        });

        getActivity().findViewById(R.id.gpsRadarLayout).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Item ids 1000 to 1002 are not read anywhere, because each item gets its own
                // click listener below.
                MenuItem copyLatitudeLongitude = contextMenu.add(Menu.NONE, 1000, Menu.NONE, view.getContext().getString(R.string.copy_latitude_longitude));
                MenuItem shareLatitudeLongitude = contextMenu.add(Menu.NONE, 1001, Menu.NONE, view.getContext().getString(R.string.share_latitude_longitude));
                MenuItem openInGoogleMaps = contextMenu.add(Menu.NONE, 1002, Menu.NONE, view.getContext().getString(R.string.open_in_google_maps));

                int theme = AppPrefs.getPreferences(getContext()).getInt("THEME_TYPE", 1);
                // Every theme value from 1 up passes this check, so the titles are redrawn as
                // black spans for every theme the preference defaults to.
                if (theme > 0) {
                    SpannableString copySpan = new SpannableString(view.getContext().getString(R.string.copy_latitude_longitude));
                    copySpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, copySpan.length(), 0);
                    copyLatitudeLongitude.setTitle(copySpan);

                    SpannableString shareSpan = new SpannableString(view.getContext().getString(R.string.share_latitude_longitude));
                    shareSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, shareSpan.length(), 0);
                    shareLatitudeLongitude.setTitle(shareSpan);

                    SpannableString shareSpanGM = new SpannableString(view.getContext().getString(R.string.open_in_google_maps));
                    shareSpanGM.setSpan(new ForegroundColorSpan(Color.BLACK), 0, shareSpanGM.length(), 0);
                    openInGoogleMaps.setTitle(shareSpanGM);
                }

                copyLatitudeLongitude.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the displayed, formatted texts, latitude then longitude on
                        // separate lines, under the clip label "LatLon".
                        ClipData clipData = ClipData.newPlainText("LatLon", latitudeView.getText() + "\n" + longitudeView.getText());

                        // With no clipboard service the click returns false so the menu does not
                        // treat it as handled, and no toast is shown.
                        if (clipboardManager != null){
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(getActivity(), getActivity().getString(R.string.lat_copied) , Toast.LENGTH_SHORT).show();
                        } else {
                            return false;
                        }

                        return true;
                    }
                });

                shareLatitudeLongitude.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Shares the same two displayed lines as the copy item, through a
                        // plain-text ACTION_SEND wrapped in a chooser.
                        String latLong = latitudeView.getText() + "\n" + longitudeView.getText();

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_intent_share_location));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, latLong);

                        startActivity(Intent.createChooser(shareIntent, getString(R.string.title_intent_share)));

                        return true;
                    }
                });

                openInGoogleMaps.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The query uses the raw doubles, so latitudeValue 48.5 and longitudeValue
                        // 9.25 give "...&query=48.5,9.25". The URL is sent as shared text through
                        // a chooser, not opened as a view intent.
                        String url = "https://www.google.com/maps/search/?api=1&query=";
                        url += latitudeValue + "," + longitudeValue;

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_intent_share_location));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);

                        startActivity(Intent.createChooser(shareIntent, getString(R.string.title_intent_share)));

                        return true;
                    }
                });
            }
        });

        // The not-applicable text is drawn at half the normal text size so it fits where a reading
        // would go.
        if (AppPrefs.isSensorsEnabled(getContext())) {
            SpannableString spannableStringOne = new SpannableString(getString(R.string.not_applicable));
            spannableStringOne.setSpan(new RelativeSizeSpan(0.5f), 0, spannableStringOne.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Sensor availability comes from the activity's GpsState; absent sensors get the
            // not-applicable text and their icons are tinted with the inactive color.
            GpsState gpsState = ((MainActivity) getActivity()).getGpsState();

            // By the shown logic, pressureView is greyed when there is no pressure sensor and
            // temperatureView when there is no temperature sensor. Both are greyed when neither
            // sensor exists.
            if (gpsState.hasTemperatureSensor() || gpsState.hasPressureSensor()) {
                if (!gpsState.hasPressureSensor()) {
                    pressureView.setTextColor(getResources().getColor(inactiveTextColor));
                    pressureView.setText(spannableStringOne);
                    ImageView imageViewTemperature = getActivity().findViewById(R.id.iconTemp);
                    imageViewTemperature.setColorFilter(getResources().getColor(inactiveTextColor));
                } else if (!gpsState.hasTemperatureSensor()) {
                    temperatureView.setTextColor(getResources().getColor(inactiveTextColor));
                    temperatureView.setText(spannableStringOne);
                    ImageView imageViewWindChill = getActivity().findViewById(R.id.iconWindChill);
                    imageViewWindChill.setColorFilter(getResources().getColor(inactiveTextColor));
                }
            } else {
                pressureView.setTextColor(getResources().getColor(inactiveTextColor));
                temperatureView.setTextColor(getResources().getColor(inactiveTextColor));
                pressureView.setText(spannableStringOne);
                temperatureView.setText(spannableStringOne);

                ImageView imageViewTemperature = getActivity().findViewById(R.id.iconTemp);
                imageViewTemperature.setColorFilter(getResources().getColor(inactiveTextColor));

                ImageView imageViewWindChill = getActivity().findViewById(R.id.iconWindChill);
                imageViewWindChill.setColorFilter(getResources().getColor(inactiveTextColor));
            }

            // Without humidity both humidity and dew point are unavailable; with humidity but no
            // temperature only dew point is, since it needs both readings.
            if (!gpsState.hasHumiditySensor()) {
                humidityView.setTextColor(getResources().getColor(inactiveTextColor));
                dewPointView.setTextColor(getResources().getColor(inactiveTextColor));
                humidityView.setText(spannableStringOne);
                dewPointView.setText(spannableStringOne);

                ImageView imageViewHumidex = getActivity().findViewById(R.id.iconHumidex);
                imageViewHumidex.setColorFilter(getResources().getColor(inactiveTextColor));

                ImageView imageViewDewPoint = getActivity().findViewById(R.id.iconDewPoint);
                imageViewDewPoint.setColorFilter(getResources().getColor(inactiveTextColor));
            } else if (!gpsState.hasTemperatureSensor()) {
                dewPointView.setTextColor(getResources().getColor(inactiveTextColor));
                dewPointView.setText(spannableStringOne);

                ImageView imageViewDewPoint = getActivity().findViewById(R.id.iconDewPoint);
                imageViewDewPoint.setColorFilter(getResources().getColor(inactiveTextColor));
            }

            // humidexView is greyed unless both humidity and temperature sensors exist, and
            // turnRateView unless a rotation sensor exists.
            if (!(gpsState.hasHumiditySensor() && gpsState.hasTemperatureSensor()) && !gpsState.hasRotationSensor()) {
                humidexView.setTextColor(getResources().getColor(inactiveTextColor));
                turnRateView.setTextColor(getResources().getColor(inactiveTextColor));
                humidexView.setText(spannableStringOne);
                turnRateView.setText(spannableStringOne);

                ImageView imageViewPressure = getActivity().findViewById(R.id.iconPressure);
                imageViewPressure.setColorFilter(getResources().getColor(inactiveTextColor));

                ImageView imageViewHumidity = getActivity().findViewById(R.id.iconHumidity);
                imageViewHumidity.setColorFilter(getResources().getColor(inactiveTextColor));
            } else if (!(gpsState.hasHumiditySensor() && gpsState.hasTemperatureSensor())) {
                humidexView.setTextColor(getResources().getColor(inactiveTextColor));
                humidexView.setText(spannableStringOne);

                ImageView imageViewPressure = getActivity().findViewById(R.id.iconPressure);
                imageViewPressure.setColorFilter(getResources().getColor(inactiveTextColor));
            } else if (!gpsState.hasRotationSensor()) {
                turnRateView.setTextColor(getResources().getColor(inactiveTextColor));
                turnRateView.setText(spannableStringOne);

                ImageView imageViewHumidity = getActivity().findViewById(R.id.iconHumidity);
                imageViewHumidity.setColorFilter(getResources().getColor(inactiveTextColor));
            }

        } else {
            // With sensors disabled the whole sensor card and its related rows are hidden;
            // showSensorViews is what brings them back.
            getActivity().findViewById(R.id.cardSensorsHeader).setVisibility(View.GONE);
            getActivity().findViewById(R.id.thumbSensors).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cardSensorsInner).setVisibility(View.GONE);
            getActivity().findViewById(R.id.temperatureAddressView).setVisibility(View.GONE);
            getActivity().findViewById(R.id.pressureHumidityView).setVisibility(View.GONE);
        }
    }

    @Override
    public void showSensorViews() {
        getActivity().findViewById(R.id.cardSensorsHeader).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.thumbSensors).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.cardSensorsInner).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.temperatureAddressView).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.pressureHumidityView).setVisibility(View.VISIBLE);

        updateSensorViews();
    }

    /**
     * Unlike the setup in bindViews, this also reacts to the show_sensors preference: when it is
     * true, the cards of missing sensors are hidden, and when it is false they are shown again.
     * The texts and icons of missing sensors are greyed either way. Any exception, for example
     * from a detached activity, is printed and the remaining steps are skipped.
     */
    private void updateSensorViews() {
        try {
            GpsState gpsState = ((MainActivity) getActivity()).getGpsState();

            SpannableString spannableStringOne = new SpannableString(getString(R.string.not_applicable));
            spannableStringOne.setSpan(new RelativeSizeSpan(0.5f), 0, spannableStringOne.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (gpsState.hasTemperatureSensor() || gpsState.hasPressureSensor()) {
                if (!gpsState.hasPressureSensor()) {
                    // With a temperature sensor but no pressure sensor, only the pressure value
                    // view is hidden or shown; its card is left as it is.
                    if (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)) {
                        pressureView.setVisibility(View.GONE);
                    } else {
                        pressureView.setVisibility(View.VISIBLE);
                    }

                    pressureView.setTextColor(getResources().getColor(inactiveTextColor));
                    pressureView.setText(spannableStringOne);
                    ImageView imageViewTemperature = getActivity().findViewById(R.id.iconTemp);
                    imageViewTemperature.setColorFilter(getResources().getColor(inactiveTextColor));
                } else if (!gpsState.hasTemperatureSensor()) {
                    // With pressure but no temperature, the shared resolution card and its text
                    // are hidden or shown.
                    if (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)) {
                        getActivity().findViewById(R.id.cardSensorsResWid).setVisibility(View.GONE);
                        getActivity().findViewById(R.id.cardSensorsText).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.cardSensorsResWid).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.cardSensorsText).setVisibility(View.VISIBLE);
                    }

                    temperatureView.setTextColor(getResources().getColor(inactiveTextColor));
                    temperatureView.setText(spannableStringOne);
                    ImageView imageViewWindChill = getActivity().findViewById(R.id.iconWindChill);
                    imageViewWindChill.setColorFilter(getResources().getColor(inactiveTextColor));
                }
            } else {
                // With neither temperature nor pressure, both the temperature and sensor cards are
                // hidden or shown together.
                if (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)) {
                    getActivity().findViewById(R.id.cardTempResWid).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardTempText).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardSensorsResWid).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardSensorsText).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.cardTempResWid).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardTempText).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardSensorsResWid).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardSensorsText).setVisibility(View.VISIBLE);
                }

                pressureView.setTextColor(getResources().getColor(inactiveTextColor));
                temperatureView.setTextColor(getResources().getColor(inactiveTextColor));
                pressureView.setText(spannableStringOne);
                temperatureView.setText(spannableStringOne);

                ImageView imageViewTemperature = getActivity().findViewById(R.id.iconTemp);
                imageViewTemperature.setColorFilter(getResources().getColor(inactiveTextColor));

                ImageView imageViewWindChill = getActivity().findViewById(R.id.iconWindChill);
                imageViewWindChill.setColorFilter(getResources().getColor(inactiveTextColor));
            }

            // No humidity hides all four humidity card parts; with humidity but no temperature
            // only the widget and image rows are toggled, because dew point alone is unavailable.
            if (!gpsState.hasHumiditySensor()) {
                if (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)) {
                    getActivity().findViewById(R.id.cardHumiResults).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardHumiWidgets).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardHumiText).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardHumiImgs).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.cardHumiResults).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardHumiWidgets).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardHumiText).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardHumiImgs).setVisibility(View.VISIBLE);
                }

                humidityView.setTextColor(getResources().getColor(inactiveTextColor));
                dewPointView.setTextColor(getResources().getColor(inactiveTextColor));
                humidityView.setText(spannableStringOne);
                dewPointView.setText(spannableStringOne);

                ImageView imageViewHumidex = getActivity().findViewById(R.id.iconHumidex);
                imageViewHumidex.setColorFilter(getResources().getColor(inactiveTextColor));

                ImageView imageViewDewPoint = getActivity().findViewById(R.id.iconDewPoint);
                imageViewDewPoint.setColorFilter(getResources().getColor(inactiveTextColor));
            } else if (!gpsState.hasTemperatureSensor()) {
                if (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)) {
                    getActivity().findViewById(R.id.cardHumiWidgets).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardHumiImgs).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.cardHumiWidgets).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardHumiImgs).setVisibility(View.VISIBLE);
                }

                dewPointView.setTextColor(getResources().getColor(inactiveTextColor));
                dewPointView.setText(spannableStringOne);

                ImageView imageViewDewPoint = getActivity().findViewById(R.id.iconDewPoint);
                imageViewDewPoint.setColorFilter(getResources().getColor(inactiveTextColor));
            }

            // Humidex needs humidity and temperature, and turn rate needs rotation. With humidex
            // available but no rotation, only the turn-rate view is greyed and no card visibility
            // changes.
            if ((gpsState.hasHumiditySensor() && gpsState.hasTemperatureSensor()) || gpsState.hasRotationSensor()) {
                if ((gpsState.hasHumiditySensor() && gpsState.hasTemperatureSensor())) {
                    if (!gpsState.hasRotationSensor()) {
                        turnRateView.setTextColor(getResources().getColor(inactiveTextColor));
                        turnRateView.setText(spannableStringOne);

                        ImageView imageViewHumidity = getActivity().findViewById(R.id.iconHumidity);
                        imageViewHumidity.setColorFilter(getResources().getColor(inactiveTextColor));
                    }
                } else {
                    // Humidex is unavailable here but rotation exists, and the pressure thumbnail
                    // and results card are still hidden or shown under show_sensors.
                    if (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)) {
                        getActivity().findViewById(R.id.thumbPressure).setVisibility(View.GONE);
                        getActivity().findViewById(R.id.cardPressureResults).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.thumbPressure).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.cardPressureResults).setVisibility(View.VISIBLE);
                    }

                    humidexView.setTextColor(getResources().getColor(inactiveTextColor));
                    humidexView.setText(spannableStringOne);

                    ImageView imageViewPressure = getActivity().findViewById(R.id.iconPressure);
                    imageViewPressure.setColorFilter(getResources().getColor(inactiveTextColor));
                }
            } else {
                // Neither humidex nor rotation is available, so both values are greyed and the
                // pressure thumbnail and card follow show_sensors.
                if (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)) {
                    getActivity().findViewById(R.id.thumbPressure).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.cardPressureResults).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.thumbPressure).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.cardPressureResults).setVisibility(View.VISIBLE);
                }

                humidexView.setTextColor(getResources().getColor(inactiveTextColor));
                turnRateView.setTextColor(getResources().getColor(inactiveTextColor));
                humidexView.setText(spannableStringOne);
                turnRateView.setText(spannableStringOne);

                ImageView imageViewPressure = getActivity().findViewById(R.id.iconPressure);
                imageViewPressure.setColorFilter(getResources().getColor(inactiveTextColor));

                ImageView imageViewHumidity = getActivity().findViewById(R.id.iconHumidity);
                imageViewHumidity.setColorFilter(getResources().getColor(inactiveTextColor));
            }

            // The header is hidden only when sensor hiding is on and none of these sensors exists
            boolean hideHeader = (AppPrefs.getPreferences(getContext()).getBoolean("show_sensors", false)
                    && !gpsState.hasTemperatureSensor() && !gpsState.hasPressureSensor() && !gpsState.hasHumiditySensor());
            getActivity().findViewById(R.id.cardSensorsHeader).setVisibility(hideHeader ? View.GONE : View.VISIBLE);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void updateElapsedTime(long elapsedMillis) {
        elapsedTimeView.setText(UnitFormatter.getInstance(getActivity()).formatElapsedTime(elapsedMillis));
    }

    @Override
    public void updateAccuracyStatus(int accuracyStatus, int accuracy) {
        // do nothing
    }

    @Override
    public void updateBearing(float bearing) {
        // The compass image is rotated by the bearing in degrees, and the two text views show the
        // cardinal form and the degree form.
        compassImageView.setRotation(bearing);
        bearingView.setText(UnitFormatter.getInstance(getActivity()).bearingToCardinal(bearing));
        bearingDegreesView.setText(UnitFormatter.getInstance(getActivity()).formatBearingDegrees(bearing));
    }

    @Override
    public void updateTemperature(float temperature) {
        temperatureView.setText(UnitFormatter.getInstance(getActivity()).formatTemperature(temperature));
    }

    @Override
    public void updateTurnRate(float turnRate) {
        turnRateView.setText(UnitFormatter.getInstance(getActivity()).formatTurnRate(turnRate));
    }

    @Override
    public void updateSatellites(int total, int used) {
        // Shows used over total, for example 7 used of 12 gives "7/12".
        fixedAllView.setText(used+"/"+total);
    }

    @Override
    public void updateSpeed(float speed) {
        speedView.setText(UnitFormatter.getInstance(getActivity()).formatSpeed(speed));
    }

    @Override
    public void updateGpsStatus(boolean active, boolean keepAltitude) {
        // It returns early while detached, or while theme colors are unresolved (id 0), since
        // getResources and getColor would fail or be meaningless then.
        if (!isAdded() || activeTextColor == 0 || inactiveTextColor == 0) {
            return;
        }

        if (active) {
            latitudeView.setTextColor(getResources().getColor(activeTextColor));
            longitudeView.setTextColor(getResources().getColor(activeTextColor));
            // When active, keepAltitude leaves the altitude color as it was; the inactive branch
            // greys the altitude regardless of that flag.
            if (!keepAltitude) altitudeView.setTextColor(getResources().getColor(activeTextColor));
            fixedAllView.setTextColor(getResources().getColor(activeTextColor));
            accuracyView.setTextColor(getResources().getColor(activeTextColor));
            speedView.setTextColor(getResources().getColor(activeTextColor));
            elapsedTimeView.setTextColor(getResources().getColor(activeTextColor));
            timeView.setTextColor(getResources().getColor(activeTextColor));
            dateView.setTextColor(getResources().getColor(activeTextColor));
        } else {
            latitudeView.setTextColor(getResources().getColor(inactiveTextColor));
            longitudeView.setTextColor(getResources().getColor(inactiveTextColor));
            altitudeView.setTextColor(getResources().getColor(inactiveTextColor));
            fixedAllView.setTextColor(getResources().getColor(inactiveTextColor));
            accuracyView.setTextColor(getResources().getColor(inactiveTextColor));
            speedView.setTextColor(getResources().getColor(inactiveTextColor));
            elapsedTimeView.setTextColor(getResources().getColor(inactiveTextColor));
            timeView.setTextColor(getResources().getColor(inactiveTextColor));
            dateView.setTextColor(getResources().getColor(inactiveTextColor));
        }
    }

    @Override
    public void clearGpsValues() {
        latitudeView.setTextColor(getResources().getColor(inactiveTextColor));
        longitudeView.setTextColor(getResources().getColor(inactiveTextColor));
        altitudeView.setTextColor(getResources().getColor(inactiveTextColor));
        fixedAllView.setTextColor(getResources().getColor(inactiveTextColor));
        accuracyView.setTextColor(getResources().getColor(inactiveTextColor));
        speedView.setTextColor(getResources().getColor(inactiveTextColor));
        elapsedTimeView.setTextColor(getResources().getColor(inactiveTextColor));
        timeView.setTextColor(getResources().getColor(inactiveTextColor));
        dateView.setTextColor(getResources().getColor(inactiveTextColor));

        fixedAllView.setText("-");
        accuracyView.setText("-");
        speedView.setText("-");
        timeView.setText("-:-:-");
        dateView.setText("-/-/-");
    }

    @Override
    public String[] getLocationDetails() {
        // The array order is fixed for callers: speed, altitude, latitude, longitude, accuracy,
        // each as the displayed string with its formatting.
        String[] details = new String[5];
        details[0] = speedView.getText().toString();
        details[1] = altitudeView.getText().toString();
        details[2] = latitudeView.getText().toString();
        details[3] = longitudeView.getText().toString();
        details[4] = accuracyView.getText().toString();

        return details;
    }

    @Override
    public void updateAccuracy(float accuracyValue) {
        accuracyView.setText(UnitFormatter.getInstance(getActivity()).formatDistance(accuracyValue));
    }

    @Override
    public void updateAddress(final double latitude, final double longitude) {
        // Reverse geocoding runs at most once every 30 seconds
        long now = System.currentTimeMillis();
        if (now - lastAddressTime < 30000) {
            return;
        }

        // Geocoder.getFromLocation blocks while it looks the address up, so it runs on its own
        // thread and only the view updates go back to the UI thread.
        // Taken now, because the fragment may be detached before the thread runs.
        final Context context = getActivity();
        Thread reverseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try {
                    // Asks for at most one match; a null result ends the thread without touching
                    // the views.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses == null) return;

                    try {
                        if (addresses.size() > 0) {
                            Address address        = addresses.get(0);
                            StringBuilder addressString = new StringBuilder();

                            if (address.getMaxAddressLineIndex() != -1) {
                                for (int i=0;i<=address.getMaxAddressLineIndex();i++) {
                                    addressString.append(address.getAddressLine(i)).append("\n");
                                }

                                if (getActivity() != null) {
                                    final String fullAddress = addressString.toString();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        // The fragment may have been detached while the lookup
                                        // ran, so the views are only written while it is still
                                        // added and has a context.
                                        if (isAdded() && getContext() != null) {
                                            final String[] splitFull;
                                            if (AppPrefs.getPreferences(getContext()).getBoolean("show_full_address", false)) {
                                                // Only the first comma becomes "=", so "Main St 1,
                                                // 12345 Town, Country" splits into "Main St 1" and "
                                                // 12345 Town, Country", keeping the rest together on
                                                // the second line.
                                                splitFull = fullAddress.replaceFirst(",","=").split("=");
                                                if (splitFull.length <= 1) {
                                                    addressLineView.setText(fullAddress);
                                                } else {
                                                    addressLineView.setText(splitFull[0]);
                                                    addressDetailView.setText(splitFull[1]);
                                                }
                                            } else {
                                                // Splits at every comma and shows just the first two
                                                // parts: the same address gives "Main St 1" and "
                                                // 12345 Town", dropping the country. With no comma
                                                // the whole text goes on the first line and the
                                                // detail line is left unchanged.
                                                splitFull = fullAddress.split(",");
                                                if (splitFull.length <= 1) {
                                                    addressLineView.setText(fullAddress);
                                                } else {
                                                    addressLineView.setText(splitFull[0]);
                                                    addressDetailView.setText(splitFull[1]);
                                                }
                                            }

                                            // The 30-second window starts only after an address is
                                            // shown, so failed or empty lookups do not delay the
                                            // next attempt.
                                            lastAddressTime = System.currentTimeMillis();
                                        }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception exc2) {
                        exc2.printStackTrace();
                    }
                } catch (IOException | IllegalArgumentException exc) {
                    return;
                }
            }
        });

        reverseThread.start();
    }

    @Override
    public void updateAltitude(double altitudeValue) {
        // Altitude uses the rounded distance format, while accuracy uses the unrounded one.
        altitudeView.setText(UnitFormatter.getInstance(getActivity()).formatDistanceRounded(altitudeValue));
    }

    @Override
    public void updateCoordinates(double latitude, double longitude) {
        // The raw values are kept for onResume redrawing and for the maps query before any
        // formatting is applied.
        latitudeValue = latitude;
        longitudeValue = longitude;

        // Preference "0", also the default, lets UnitFormatter build both strings, latitude at
        // index 0 and longitude at index 1; any other value shows decimal degrees with seven
        // places.
        if (AppPrefs.getPreferences(getContext()).getString("coordinate_types_prefs", "0").equals("0")) {
            String[] coordinates = UnitFormatter.getInstance(getActivity()).formatCoordinates(latitude, longitude);
            latitudeView.setText(coordinates[0].replace(",","."));
            longitudeView.setText(coordinates[1].replace(",","."));
        } else {
            String format = (latitude+"").contains(",") ? "#,0000000" : "#.0000000";
            NumberFormat coordinateFormat = new DecimalFormat(format);

            String latString = coordinateFormat.format(latitude);
            String lonString = coordinateFormat.format(longitude);

            latitudeView.setText(latString.replace(",","."));
            longitudeView.setText(lonString.replace(",","."));
        }
    }

    @Override
    public void updateHumidex(float humidex) {
        // Humidex is a temperature-like index, so it uses the temperature format and unit.
        humidexView.setText(UnitFormatter.getInstance(getActivity()).formatTemperature(humidex));
    }

    @Override
    public void updatePressure(float pressure) {
        pressureView.setText(UnitFormatter.getInstance(getActivity()).formatPressure(pressure));
    }

    @Override
    public void updateTime(long timeMillis) {
        timeView.setText(UnitFormatter.getInstance(getActivity()).formatTimeOfDay(timeMillis));
    }

    @Override
    public void updateDate(String day, String month, String year) {
        // The three parts are passed through as given, day, month, year, for UnitFormatter to
        // join.
        dateView.setText(UnitFormatter.getInstance(getActivity()).formatSlashTriple(day, month, year));
    }

    @Override
    public void updateDewPoint(float dewPointValue) {
        dewPointView.setText(UnitFormatter.getInstance(getActivity()).formatTemperature(dewPointValue));
    }

    @Override
    public void updateHumidity(float humidity) {
        // Relative humidity is shown as a percentage.
        humidityView.setText(UnitFormatter.getInstance(getActivity()).formatPercent(humidity));
    }
}
