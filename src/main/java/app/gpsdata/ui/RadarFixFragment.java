/*
 * Shows the current GPS fix and environmental sensor readings as formatted text on one screen. The
 * hosting MainActivity pushes new values through the update* overrides, and each one formats its
 * value with UnitFormatter and writes it into a TextView. Views are looked up on the activity in
 * bindViews, which runs from onActivityCreated, so update calls only work after that step.
 * MainActivity's GpsState decides which sensor readings get a red, half-size placeholder. The raw
 * coordinates are kept for the maps link, and the fix text is saved to and restored from the
 * instance-state Bundle. The lifecycle runs in this order: onCreateView inflates the layout,
 * onViewCreated sets a flag, onActivityCreated binds views and restores state, and onResume
 * refreshes the sensor rows.
 */
package app.gpsdata.ui;

import gpsStartTime.GpsState;

import lastSpeedTime.BaseSensorFragment;

import prefs.AppPrefs;

import app.display.UnitFormatter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import androidx.appcompat.app.AlertDialog;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;

import java.text.DecimalFormat;

public class RadarFixFragment extends BaseSensorFragment {
    /**
     * Bundle keys. onSaveInstanceState writes the displayed text under latitudeKey through
     * bearingKey (seven of them), and onActivityCreated reads it back under the same keys, so a
     * key must stay identical in both places.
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
    /**
     * Rotated by updateBearing to the bearing in degrees; all the other fields below are filled by
     * bindViews and are null until it runs.
     */
    private ImageView compassImage;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView altitudeView;
    private TextView satellitesView;
    private TextView accuracyView;
    private TextView speedView;
    private TextView bearingView;
    private TextView pressureView;
    private TextView humidexView;
    private TextView temperatureView;
    private TextView turnRateView;
    private TextView humidityView;
    private TextView dewpointView;
    private TextView fixTimeView;
    private TextView ageView;
    private ImageView menuButton;
    private ImageView dewPointHelpButton;
    private ImageView humidexHelpButton;
    private ImageView turnRateHelpButton;
    /**
     * Raw coordinates from the last updateCoordinates call, kept apart from the formatted text so
     * the maps link does not depend on the display format. They stay 0.0 until the first fix
     * arrives.
     */
    private double lastLatitude;
    private double lastLongitude;
    /**
     * Set to true in onViewCreated and never cleared in this class. onResume checks it so that it
     * only refreshes views once the layout exists.
     */
    private boolean viewCreated = false;

    /**
     * Looks up every view through getActivity().findViewById rather than the fragment's own root,
     * so it needs the inflated layout to be attached to the activity. It then wires the overflow
     * menu, the context menu and the three help buttons, and finally applies the first
     * sensor-availability marking or hides the sensor area altogether.
     */
    private void bindViews() {
        latitudeView = getActivity().findViewById(R.id.latitude_value);
        longitudeView = getActivity().findViewById(R.id.longitude_value);
        altitudeView = getActivity().findViewById(R.id.altitude_value);
        satellitesView = getActivity().findViewById(R.id.satellites_info);
        accuracyView = getActivity().findViewById(R.id.accuracy_value);
        speedView = getActivity().findViewById(R.id.speed_value);
        bearingView = getActivity().findViewById(R.id.bearing_value);
        pressureView = getActivity().findViewById(R.id.pressure_value);
        temperatureView = getActivity().findViewById(R.id.humidity_value);
        humidityView = getActivity().findViewById(R.id.visibility_value);
        dewpointView = getActivity().findViewById(R.id.dp_value);
        humidexView = getActivity().findViewById(R.id.temperature_value);
        turnRateView = getActivity().findViewById(R.id.apparent_temperature_value);
        fixTimeView = getActivity().findViewById(R.id.fixtime_value);
        ageView = getActivity().findViewById(R.id.age_value);
        menuButton = getActivity().findViewById(R.id.main_menu_button);
        // The menu button has no menu of its own. It opens the context menu registered on
        // coordinates_area below, so the copy, share and maps actions are reached either from this
        // button or from a long press on the area.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null) {
                    // On API 24 and above the menu opens at the button's x/y offset inside its
                    // parent. Older versions only offer the no-argument call, which uses the
                    // platform's default placement.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        getActivity().findViewById(R.id.coordinates_area).showContextMenu(menuButton.getX(), menuButton.getY());
                    } else {
                        getActivity().findViewById(R.id.coordinates_area).showContextMenu();
                    }
                }
            }
        });
        // This listener runs each time the context menu opens, so the three items, their click
        // handlers and the theme check are rebuilt on every opening and always read the current
        // preference and view text.
        getActivity().findViewById(R.id.coordinates_area).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Item ids 1000 to 1002 all share order 0, so they keep the order in which they
                // are added. Each item carries its own click listener, so the ids are not used to
                // dispatch clicks.
                MenuItem copyItem = menu.add(Menu.NONE, 1000, 0, v.getContext().getString(R.string.copy));
                MenuItem shareItem = menu.add(Menu.NONE, 1001, 0, v.getContext().getString(R.string.item_share));
                MenuItem googleMapsItem = menu.add(Menu.NONE, 1002, 0, v.getContext().getString(R.string.google_maps));

                SharedPreferences prefs = AppPrefs.getPrefs(getContext());
                // THEME_TYPE defaults to 1 when it is unset. Any value above 0 gives all three
                // titles a black foreground span covering the whole string, and 0 or below leaves
                // the default title colour.
                int themeType = prefs.getInt ("THEME_TYPE", 1);
                if (themeType>0) {
                    SpannableString copySpanString = new SpannableString(v.getContext().getString(R.string.copy));
                    int start = 0;
                    int end = copySpanString.length();
                    copySpanString.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
                    copyItem.setTitle(copySpanString);

                    SpannableString shareSpanString = new SpannableString(v.getContext().getString(R.string.item_share));
                    start = 0;
                    end = shareSpanString.length();
                    shareSpanString.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
                    shareItem.setTitle(shareSpanString);

                    SpannableString googleSpanString = new SpannableString(v.getContext().getString(R.string.google_maps));
                    start = 0;
                    end = googleSpanString.length();
                    googleSpanString.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
                    googleMapsItem.setTitle(googleSpanString);
                }

                copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The text is taken from the displayed views, so what gets copied follows
                        // whichever format updateCoordinates last chose, with latitude and
                        // longitude on separate lines.
                        ClipboardManager clipboard = (ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("LatLon", latitudeView.getText() + "\n" + longitudeView.getText());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getActivity().getString(R.string.coordinates_copied), Toast.LENGTH_SHORT).show();
                            return true;
                        } else {
                            // Returning false when the clipboard service is unavailable reports
                            // the click as unhandled, and no toast is shown.
                            return false;
                        }
                    }
                });

                shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Shares the same displayed latitude and longitude text as the copy
                        // action, not the raw doubles.
                        String shareBody = latitudeView.getText() + "\n" + longitudeView.getText();
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.coordinates));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        // Wrapping the send intent in a chooser makes the system show its app
                        // picker with the share_location title on every share.
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_location)));

                        return true;
                    }
                });

                googleMapsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Built from the raw doubles, not the view text. Java's double-to-string
                        // conversion does not depend on the locale, so 48.1 and 11.5 always give
                        // query=48.1,11.5 with dots. Before the first fix both are 0.0.
                        String shareBody = "https://www.google.com/maps/search/?api=1&query="+lastLatitude+","+lastLongitude;
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.coordinates));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_location)));

                        return true;
                    }
                });
            }
        });
        compassImage = getActivity().findViewById(R.id.compass_image);

        dewPointHelpButton = getActivity().findViewById(R.id.temperature_button);
        dewPointHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = AppPrefs.getPrefs(getContext());
                // A temperature_units_prefs value of "0", which is also the default when unset,
                // adds the Celsius label to the dialog title. Any other value adds the Fahrenheit
                // label. The message text is the same in both cases.
                if (preferences.getString("temperature_units_prefs", "0").equals("0")) {
                    showInfoDialog(getString(R.string.dp_help) + " ["+getString(R.string.units_info_celsius)+"]", getString(R.string.dp_info));
                } else {
                    showInfoDialog(getString(R.string.dp_help) + " ["+getString(R.string.units_info_fahrenheit)+"]", getString(R.string.dp_info));
                }
            }
        });
        humidexHelpButton = getActivity().findViewById(R.id.humidity_button);
        humidexHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = AppPrefs.getPrefs(getContext());
                if (preferences.getString("temperature_units_prefs", "0").equals("0")) {
                    showInfoDialog(getString(R.string.visibility_help) + " ["+getString(R.string.units_info_celsius)+"]", getString(R.string.visibility_info));
                } else {
                    showInfoDialog(getString(R.string.visibility_help) + " ["+getString(R.string.units_info_fahrenheit)+"]", getString(R.string.visibility_info));
                }
            }
        });
        turnRateHelpButton = getActivity().findViewById(R.id.pressure_button);
        turnRateHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This help dialog has no unit suffix, so it ignores the temperature unit
                // preference.
                showInfoDialog(getString(R.string.pressure_help), getString(R.string.pressure_info));
            }
        });

        // With the radar feature disabled, no sensor marking is done and the whole sensor area is
        // removed from layout in the else branch.
        if (AppPrefs.isRadarEnabled(getContext())) {
            // The placeholder is the empty_value string shrunk to half size with a span over its
            // full length. The same styled text is reused for every missing reading below.
            SpannableString emptyText = new SpannableString(getString(R.string.empty_value));
            float proportion = 0.5f;
            emptyText.setSpan(new RelativeSizeSpan(proportion), 0, emptyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The cast requires the host activity to be a MainActivity. A different host would
            // throw here, and also in refreshSensorViews, onActivityCreated and onResume.
            GpsState status = ((MainActivity) getActivity()).getGpsState();
            // The branches are checked in order. With both sensors missing, only the first branch
            // runs and marks both readings. The pressure-only branch is reached only when a
            // temperature sensor is present, and the temperature-only branch only when a pressure
            // sensor is present.
            if (!status.hasTemperatureSensor() && !status.hasPressureSensor()) {
                // no pressure and no temperature data - mark both values as unavailable
                pressureView.setTextColor(getResources().getColor(R.color.darkRed));
                temperatureView.setTextColor(getResources().getColor(R.color.darkRed));
                pressureView.setText(emptyText);
                temperatureView.setText(emptyText);
                ((ImageView) getActivity().findViewById(R.id.temperature_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
                ((ImageView) getActivity().findViewById(R.id.humidity_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
            } else if (!status.hasPressureSensor()) {
                // no pressure data - mark the value as unavailable
                pressureView.setTextColor(getResources().getColor(R.color.darkRed));
                pressureView.setText(emptyText);
                ((ImageView) getActivity().findViewById(R.id.temperature_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
            } else if (!status.hasTemperatureSensor()) {
                temperatureView.setTextColor(getResources().getColor(R.color.darkRed));
                temperatureView.setText(emptyText);
                ((ImageView) getActivity().findViewById(R.id.humidity_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
            }
            // Humidity is checked before temperature, so with humidity missing the dew point is
            // marked there. The temperature branch below handles dew point only when humidity is
            // present.
            if (!status.hasHumiditySensor()) {
                // no data - mark humidity and dewpoint as unavailable
                humidityView.setTextColor(getResources().getColor(R.color.darkRed));
                dewpointView.setTextColor(getResources().getColor(R.color.darkRed));
                humidityView.setText(emptyText);
                dewpointView.setText(emptyText);
                ((ImageView) getActivity().findViewById(R.id.visibility_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
                ((ImageView) getActivity().findViewById(R.id.temperature_button)).setColorFilter(getResources().getColor(R.color.darkRed));
            } else if (!status.hasTemperatureSensor()) {
                // no data - mark dewpoint as unavailable
                dewpointView.setTextColor(getResources().getColor(R.color.darkRed));
                dewpointView.setText(emptyText);
                ((ImageView) getActivity().findViewById(R.id.temperature_button)).setColorFilter(getResources().getColor(R.color.darkRed));
            }
            // && binds tighter than ||, so this reads (humidity && temperature) || rotation.
            if (status.hasHumiditySensor() && status.hasTemperatureSensor() || status.hasRotationSensor()) {
                // Reached only with the rotation sensor present, because otherwise both
                // humidity and temperature would have to be present.
                if (!status.hasHumiditySensor() || !status.hasTemperatureSensor()) {
                    humidexView.setTextColor(getResources().getColor(R.color.darkRed));
                    humidexView.setText(emptyText);
                    ((ImageView) getActivity().findViewById(R.id.humidity_button)).setColorFilter(getResources().getColor(R.color.darkRed));
                } else if (!status.hasRotationSensor()) {
                    turnRateView.setTextColor(getResources().getColor(R.color.darkRed));
                    turnRateView.setText(emptyText);
                    ((ImageView) getActivity().findViewById(R.id.pressure_button)).setColorFilter(getResources().getColor(R.color.darkRed));
                }
            } else {
                // no data - mark humidex and turn rate as unavailable
                humidexView.setTextColor(getResources().getColor(R.color.darkRed));
                turnRateView.setTextColor(getResources().getColor(R.color.darkRed));
                humidexView.setText(emptyText);
                turnRateView.setText(emptyText);
                ((ImageView) getActivity().findViewById(R.id.humidity_button)).setColorFilter(getResources().getColor(R.color.darkRed));
                ((ImageView) getActivity().findViewById(R.id.pressure_button)).setColorFilter(getResources().getColor(R.color.darkRed));
            }
        } else  {
           // No sensor reading is marked when radar is disabled. onResume also skips
           // refreshSensorViews in that case, so the area stays gone until showSensorViews is
           // called.
           getActivity().findViewById(R.id.sensors_area).setVisibility(View.GONE);
        }
    }

    /**
     * Repeats the availability marking from bindViews and also sets row visibility from the
     * show_sensors preference. Readings whose sensor is present are left untouched, so their
     * colour and text stay as they are. This method is called from onResume and from
     * showSensorViews.
     */
    private void refreshSensorViews() {
        GpsState status = ((MainActivity) getActivity()).getGpsState();
        SpannableString emptyText = new SpannableString(getString(R.string.empty_value));
        float proportion = 0.5f;
        emptyText.setSpan(new RelativeSizeSpan(proportion), 0, emptyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!status.hasTemperatureSensor() && !status.hasPressureSensor()) {
            // no pressure and no temperature data - mark both values as unavailable
            if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                getActivity().findViewById(R.id.temperature_extra_area).setVisibility(View.GONE);
                getActivity().findViewById(R.id.temperature_row).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.temperature_extra_area).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.temperature_row).setVisibility(View.VISIBLE);
            }
            pressureView.setTextColor(getResources().getColor(R.color.darkRed));
            temperatureView.setTextColor(getResources().getColor(R.color.darkRed));
            pressureView.setText(emptyText);
            temperatureView.setText(emptyText);
            ((ImageView) getActivity().findViewById(R.id.temperature_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
            ((ImageView) getActivity().findViewById(R.id.humidity_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
        } else if (!status.hasPressureSensor()) {
            // no pressure data - mark the value as unavailable
            pressureView.setTextColor(getResources().getColor(R.color.darkRed));
            pressureView.setText(emptyText);
            if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                getActivity().findViewById(R.id.temperature_row).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.temperature_row).setVisibility(View.VISIBLE);
            }
            ((ImageView) getActivity().findViewById(R.id.temperature_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
        } else if (!status.hasTemperatureSensor()) {
            temperatureView.setTextColor(getResources().getColor(R.color.darkRed));
            temperatureView.setText(emptyText);
            if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                getActivity().findViewById(R.id.temperature_extra_area).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.temperature_extra_area).setVisibility(View.VISIBLE);
            }
            ((ImageView) getActivity().findViewById(R.id.humidity_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
        }

        if (!status.hasHumiditySensor()) {
            // no data - mark humidity and dewpoint as unavailable
            humidityView.setTextColor(getResources().getColor(R.color.darkRed));
            dewpointView.setTextColor(getResources().getColor(R.color.darkRed));
            humidityView.setText(emptyText);
            dewpointView.setText(emptyText);
            if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                getActivity().findViewById(R.id.dp_extra_area).setVisibility(View.GONE);
                getActivity().findViewById(R.id.dp_row).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.dp_extra_area).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.dp_row).setVisibility(View.VISIBLE);
            }
            ((ImageView) getActivity().findViewById(R.id.visibility_icon)).setColorFilter(getResources().getColor(R.color.darkRed));
            ((ImageView) getActivity().findViewById(R.id.temperature_button)).setColorFilter(getResources().getColor(R.color.darkRed));
        } else if (!status.hasTemperatureSensor()) {
            // no data - mark dewpoint as unavailable
            dewpointView.setTextColor(getResources().getColor(R.color.darkRed));
            dewpointView.setText(emptyText);
            if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                getActivity().findViewById(R.id.dp_extra_area).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.dp_extra_area).setVisibility(View.VISIBLE);
            }
            ((ImageView) getActivity().findViewById(R.id.temperature_button)).setColorFilter(getResources().getColor(R.color.darkRed));
        }

        // Worked cases: with rotation present but humidity missing, the outer test holds and the
        // inner test holds, so only humidex is marked. With humidity and temperature present and
        // rotation missing, the outer test holds, the inner test fails and the turn-rate branch
        // runs. With all three present, nothing is marked.
        if (status.hasHumiditySensor() && status.hasTemperatureSensor() || status.hasRotationSensor()) {
            if (!status.hasHumiditySensor() || !status.hasTemperatureSensor()) {
                humidexView.setTextColor(getResources().getColor(R.color.darkRed));
                if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                    getActivity().findViewById(R.id.humidity_extra_area).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.humidity_extra_area).setVisibility(View.VISIBLE);
                }
                humidexView.setText(emptyText);
                ((ImageView) getActivity().findViewById(R.id.humidity_button)).setColorFilter(getResources().getColor(R.color.darkRed));
            } else if (!status.hasRotationSensor()) {
                turnRateView.setTextColor(getResources().getColor(R.color.darkRed));
                turnRateView.setText(emptyText);
                if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                    getActivity().findViewById(R.id.pressure_extra_area).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.pressure_extra_area).setVisibility(View.VISIBLE);
                }
                ((ImageView) getActivity().findViewById(R.id.pressure_button)).setColorFilter(getResources().getColor(R.color.darkRed));
            }
        } else {
            // no data - mark humidex and turn rate as unavailable
            humidexView.setTextColor(getResources().getColor(R.color.darkRed));
            turnRateView.setTextColor(getResources().getColor(R.color.darkRed));
            if (AppPrefs.getPrefs(getContext()).getBoolean("show_sensors", false)) {
                getActivity().findViewById(R.id.humidity_extra_area).setVisibility(View.GONE);
                getActivity().findViewById(R.id.pressure_extra_area).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.humidity_extra_area).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.pressure_extra_area).setVisibility(View.VISIBLE);
            }
            humidexView.setText(emptyText);
            turnRateView.setText(emptyText);
            ((ImageView) getActivity().findViewById(R.id.humidity_button)).setColorFilter(getResources().getColor(R.color.darkRed));
            ((ImageView) getActivity().findViewById(R.id.pressure_button)).setColorFilter(getResources().getColor(R.color.darkRed));
        }
        // the sensor area is hidden only when no sensor is available
        boolean noSensor = !status.hasTemperatureSensor() && status.hasRotationSensor() == false && status.hasPressureSensor() == false && status.hasHumiditySensor() == false;

        // Runs last, so it overrides the VISIBLE that showSensorViews sets just before calling
        // this method.
        getActivity().findViewById(R.id.sensors_area).setVisibility(noSensor ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a modal dialog with one OK button. Because it cannot be cancelled, the back button
     * and taps outside do not close it, and only OK dismisses it.
     */
    private void showInfoDialog(String title, String message) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Binds views first, because the restore steps and updateGpsStatus below write into the bound
     * TextViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.bindViews();
        if (savedInstanceState != null) {
            Log.d("GpsDataRadarFix", "Got saved instance state");
            // Each coordinate is restored only when its key exists in the Bundle, so a Bundle
            // without them leaves the current view text unchanged.
            String latitudeValue = savedInstanceState.getString(latitudeKey);
            if (latitudeValue != null) {
                // Commas become dots, the same way updateCoordinates writes them, so restored
                // coordinates look the same as live ones.
                latitudeView.setText(latitudeValue.replace(",", "."));
            }
            String longitudeValue = savedInstanceState.getString(longitudeKey);
            if (longitudeValue != null) {
                longitudeView.setText(longitudeValue.replace(",","."));
            }
            // The remaining values are put back exactly as they were saved. They are formatted
            // display text, so they are not passed through UnitFormatter again.
            altitudeView.setText(savedInstanceState.getString(altitudeKey));
            satellitesView.setText(savedInstanceState.getString(fixedAllKey));
            accuracyView.setText(savedInstanceState.getString(accuracyKey));
            speedView.setText(savedInstanceState.getString(speedKey));
            bearingView.setText(savedInstanceState.getString(bearingKey));
        }
        // Without a fix every value starts red. keepAltitude has no effect on the red branch.
        if (!((MainActivity) getActivity()).hasGpsFix()) {
            updateGpsStatus(false, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radar_fix, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewCreated && AppPrefs.isRadarEnabled(getContext())) {
            refreshSensorViews();
        }
        if (viewCreated && !((MainActivity)getActivity()).isGpsActive()) {
            clearGpsValues();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If a view is still null, for example when state is saved before bindViews has run, the
        // exception is logged and printed. The keys written before the failure stay in outState.
        try {
            super.onSaveInstanceState(outState);
            outState.putString(latitudeKey, latitudeView.getText().toString());
            outState.putString(longitudeKey, longitudeView.getText().toString());
            outState.putString(altitudeKey, altitudeView.getText().toString());
            outState.putString(fixedAllKey, satellitesView.getText().toString());
            outState.putString(accuracyKey, accuracyView.getText().toString());
            outState.putString(speedKey, speedView.getText().toString());
            outState.putString(bearingKey, bearingView.getText().toString());
            Log.d("GpsDataRadarFix", "Saved instance state");
        } catch (Exception e) {
            Log.d("GpsDataRadarFix", "Error while saving instance state: " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void updateSpeed(float speed) {
        speedView.setText(UnitFormatter.getInstance(getActivity()).formatSpeed(speed));
    }

    @Override
    public void updateAccuracy(float accuracy) {
        // The accuracy value is formatted as a distance, so it uses the same units as other
        // distances from UnitFormatter.
        accuracyView.setText(UnitFormatter.getInstance(getActivity()).formatDistance(accuracy));
    }

    @Override
    public void updateCoordinates(double latitude, double longitude) {
        lastLatitude = latitude;
        lastLongitude = longitude;
        SharedPreferences prefs = AppPrefs.getPrefs(getContext());
        // A coordinate_types_prefs value of "0", which is also the default, uses
        // UnitFormatter.formatCoordinates, whose result holds latitude at index 0 and longitude at
        // index 1. Any other value prints the plain decimal with seven fraction digits.
        if (prefs.getString("coordinate_types_prefs", "0").equals("0")) {
            String[] coordinates = UnitFormatter.getInstance(getActivity()).formatCoordinates(latitude, longitude);
            latitudeView.setText(coordinates[0].replace(",", "."));
            longitudeView.setText(coordinates[1].replace(",", "."));
        } else {
            DecimalFormat decimalFormat;
            if ((latitude+"").contains(",")) {
                decimalFormat = new DecimalFormat("#,0000000");
            } else {
                decimalFormat = new DecimalFormat("#.0000000");
            }
            // DecimalFormat uses the default locale's decimal separator, and the replace turns a
            // comma into a dot. For example, 48.1371 prints as "48,1371000" in a comma locale and
            // ends up as "48.1371000".
            latitudeView.setText(decimalFormat.format(latitude).replace(",", "."));
            longitudeView.setText(decimalFormat.format(longitude).replace(",", "."));
        }
    }

    @Override
    public void updatePressure(float pressure) {
        pressureView.setText(UnitFormatter.getInstance(getActivity()).formatPressure(pressure));
    }

    @Override
    public void updateBearing(float bearing) {
        compassImage.setRotation(bearing);
        bearingView.setText(UnitFormatter.getInstance(getActivity()).bearingToCardinal(bearing) + " " + (int)(360.0f - bearing) + "°");
    }

    @Override
    public void updateAltitude(double altitude) {
        // Altitude uses the rounded distance format, unlike accuracy, which uses formatDistance.
        altitudeView.setText(UnitFormatter.getInstance(getActivity()).formatDistanceRounded(altitude));
    }

    @Override
    public void showSensorViews() {
        // Forced visible here, but refreshSensorViews hides it again when there is no sensor.
        getActivity().findViewById(R.id.sensors_area).setVisibility(View.VISIBLE);
        refreshSensorViews();
    }

    @Override
    public void updateDate(String day, String month, String year) {

    }


    @Override
    public void updateGpsStatus(boolean active, boolean keepAltitude) {
        // With active true, keepAltitude leaves altitude's colour as it was. With active false,
        // altitude always turns red.
        if (active) {
            latitudeView.setTextColor(getResources().getColor(R.color.colorOnSurface));
            longitudeView.setTextColor(getResources().getColor(R.color.colorOnSurface));
            if (!keepAltitude) {
                altitudeView.setTextColor(getResources().getColor(R.color.colorOnSurface));
            }
            satellitesView.setTextColor(getResources().getColor(R.color.colorOnSurface));
            accuracyView.setTextColor(getResources().getColor(R.color.colorOnSurface));
            speedView.setTextColor(getResources().getColor(R.color.colorOnSurface));
            fixTimeView.setTextColor(getResources().getColor(R.color.colorOnSurface));
            ageView.setTextColor(getResources().getColor(R.color.colorOnSurface));
        } else {
            latitudeView.setTextColor(getResources().getColor(R.color.darkRed));
            longitudeView.setTextColor(getResources().getColor(R.color.darkRed));
            altitudeView.setTextColor(getResources().getColor(R.color.darkRed));
            satellitesView.setTextColor(getResources().getColor(R.color.darkRed));
            accuracyView.setTextColor(getResources().getColor(R.color.darkRed));
            speedView.setTextColor(getResources().getColor(R.color.darkRed));
            fixTimeView.setTextColor(getResources().getColor(R.color.darkRed));
            ageView.setTextColor(getResources().getColor(R.color.darkRed));
        }
    }


    @Override
    public String[] getLocationDetails() {
        return new String[] {speedView.getText().toString(), altitudeView.getText().toString(), latitudeView.getText().toString(), longitudeView.getText().toString(), accuracyView.getText().toString()};
    }

    @Override
    public void clearGpsValues() {
        latitudeView.setTextColor(getResources().getColor(R.color.darkRed));
        longitudeView.setTextColor(getResources().getColor(R.color.darkRed));
        altitudeView.setTextColor(getResources().getColor(R.color.darkRed));
        satellitesView.setTextColor(getResources().getColor(R.color.darkRed));
        accuracyView.setTextColor(getResources().getColor(R.color.darkRed));
        speedView.setTextColor(getResources().getColor(R.color.darkRed));
        altitudeView.setText("-");
        satellitesView.setText("-");
        accuracyView.setText("-");
        speedView.setText("-");
    }

    @Override
    public void updateSatellites(int satCount, int usedCount) {
        // Shown as used count over visible count, so 7 satellites used out of 12 in view reads
        // "7/12".
        satellitesView.setText(usedCount+"/"+satCount);
    }

    @Override
    public void updateTime(long timeInMillis) {
        // The timestamp in milliseconds is turned into a time of day by UnitFormatter, and this is
        // the only place the fix time text changes.
        fixTimeView.setText(UnitFormatter.getInstance(getActivity()).formatTimeOfDay(timeInMillis));
    }

    @Override
    public void updateAccuracyStatus(int accuracyStatus, int accuracy) {

    }

    @Override
    public void updateAddress(double lat, double lng) {

    }

    @Override
    public void updateHumidity(float humidity) {
        // Each sensor setter below only replaces the text. It does not restore the colour set by
        // the availability marking, so a reading marked red keeps that colour.
        humidityView.setText(UnitFormatter.getInstance(getActivity()).formatPercent(humidity));
    }

    @Override
    public void updateDewPoint(float dewPoint) {
        // Dew point and humidex go through the same temperature formatter as the air temperature,
        // so all three follow one temperature unit setting.
        dewpointView.setText(UnitFormatter.getInstance(getActivity()).formatTemperature(dewPoint));
    }

    @Override
    public void updateHumidex(float humidex) {
        humidexView.setText(UnitFormatter.getInstance(getActivity()).formatTemperature(humidex));
    }

    @Override
    public void updateTurnRate(float turnRate) {
        turnRateView.setText(UnitFormatter.getInstance(getActivity()).formatTurnRate(turnRate));
    }

    @Override
    public void updateTemperature(float temperature) {
        temperatureView.setText(UnitFormatter.getInstance(getActivity()).formatTemperature(temperature));
    }

    @Override
    public void updateElapsedTime(long age) {
        // The age value in milliseconds is passed to UnitFormatter.formatElapsedTime, and this is
        // the only place the age text is written.
        ageView.setText(UnitFormatter.getInstance(getActivity()).formatElapsedTime(age));
    }
}
