/*
 * Shows the settings screen inflated from the root preferences XML and keeps the app's own shared
 * preferences and the hosting SettingsActivity in step with it. Once the view exists, the stored
 * theme number picks the list and activity background colors and the activity applies its theme.
 * Then each preference looked up gets its starting summary, checked state or visibility, plus a
 * change listener where it needs one. The listeners write unit, theme and coordinate choices into
 * the store from AppPrefs and call back into the activity for theme, locale, toolbar, menu and
 * screen-on changes. Premium-only items are hidden when AppPrefs.isPremium reports false.
 */
package app.gpsdata.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import prefs.AppPrefs;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.SettingsActivity;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Hosting activity, set in onViewCreated before setupPreferences registers any listener. The
     * theme, locale and screen-on listeners call into it, so it must be set before any of them can
     * fire.
     */
    private SettingsActivity settingsActivity;
    /**
     * The preference list view, kept so the theme listener can recolor it while the screen is
     * open.
     */
    private RecyclerView recyclerView;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey comes from the ARG_PREFERENCE_ROOT argument that newInstance sets; a null key
        // shows the whole hierarchy from the resource.
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // getListView only returns the list after the base class has built the view, which is why
        // super.onViewCreated runs first.
        recyclerView = getListView();
        // The cast assumes the fragment is hosted by SettingsActivity; any other host throws
        // ClassCastException here.
        settingsActivity = (SettingsActivity)getActivity();
        SharedPreferences preferences = AppPrefs.getPreferences(getActivity());
        // THEME_TYPE holds 0 dark, 1 light, 2 amoled and 3 amoled black, as the theme summaries
        // name them, with 1 when unset. Any other number leaves both backgrounds unchanged. The
        // same color pairs are repeated in the theme listener, so a change to one must be made in
        // both places.
        if(preferences.getInt("THEME_TYPE",1) == 0) {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.gpsdata_dark_primary));
            settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.gpsdata_dark_primary_dark)));
        } else if (preferences.getInt("THEME_TYPE",1) == 1) {
            recyclerView.setBackgroundColor(getResources().getColor(android.R.color.white));
            settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.white_statusbar)));
        } else if (preferences.getInt("THEME_TYPE",1) == 2) {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.amoled_primary));
            settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.amoled_primary_dark)));
        } else  if (preferences.getInt("THEME_TYPE",1) == 3) {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.amoled_primary_black));
            settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.amoled_primary_dark)));
        }
        // Runs whichever branch matched, after the backgrounds are set.
        settingsActivity.applyTheme();

        setupPreferences();
    }

    private void setupPreferences()
    {
        // This store comes from AppPrefs rather than from the fragment's preference manager. The
        // listeners write into it with commit, which saves synchronously before returning.
        final SharedPreferences prefs = AppPrefs.getPreferences(getActivity());
        // findPreference returns null when a key is missing from the inflated XML, and each lookup
        // in this method is dereferenced at once, so every key used here must exist in
        // root_preferences.
        final ListPreference speedPref = findPreference("speed_units_prefs");
        
        speedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SharedPreferences.Editor editor = prefs.edit();
                // Maps the list entry to the int stored under speed_units: "0" stays 0 and any
                // other value, such as "2", becomes 1. Returning true lets the list keep its own
                // string value as well.
                if(newValue.toString().equals("0"))
                {
                    editor.putInt("speed_units",0);
                }
                else
                {
                    editor.putInt("speed_units",1);
                }
                editor.commit();
                return true;
            }
        });

        final Preference localePref = findPreference("locale");

        localePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false below makes the preference library reject the new value, so the
                // list keeps its old value and the choice reaches the app only through
                // AppPrefs.setLocale. The activity then reapplies the locale and rebuilds its
                // menu.
                AppPrefs.setLocale(getContext(), newValue.toString());

                settingsActivity.applyLocale();
                settingsActivity.refreshMenu();
                return false;
            }
        });

        final ListPreference themePref = findPreference("themes_prefs");
        // The summary follows the stored int rather than the list's value; an unknown number keeps
        // the summary from the XML.
        if(prefs.getInt("THEME_TYPE",1) == 0) {
            themePref.setSummary(getString(R.string.settings_theme_dark));
        } else if(prefs.getInt("THEME_TYPE",1) == 1) {
            themePref.setSummary(getString(R.string.settings_theme_light));
        } else if(prefs.getInt("THEME_TYPE",1) == 2) {
            themePref.setSummary(getString(R.string.settings_theme_amoled));
        } else if(prefs.getInt("THEME_TYPE",1) == 3) {
            themePref.setSummary(getString(R.string.settings_theme_amoled_black));
        }

        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = prefs.edit();
                // Each branch saves the int, recolors the list and activity background with the
                // same pairs as onViewCreated, updates the summary and passes the number to
                // setStatusBarStyle. A value outside "0" to "3" changes nothing here, yet the
                // empty edit is still committed and the theme and toolbar are still refreshed.
                if(newValue.toString().equals("0"))
                {
                    editor.putInt("THEME_TYPE",0);
                    recyclerView.setBackgroundColor(getResources().getColor(R.color.gpsdata_dark_primary));
                    settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.gpsdata_dark_primary_dark)));
                    themePref.setSummary(getString(R.string.settings_theme_dark));
                    settingsActivity.setStatusBarStyle(0);
                } else if(newValue.toString().equals("1")) {
                    editor.putInt("THEME_TYPE",1);
                    recyclerView.setBackgroundColor(getResources().getColor(android.R.color.white));
                    settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.white_statusbar)));
                    themePref.setSummary(getString(R.string.settings_theme_light));
                    settingsActivity.setStatusBarStyle(1);
                } else if(newValue.toString().equals("2")) {
                     editor.putInt("THEME_TYPE",2);
                     recyclerView.setBackgroundColor(getResources().getColor(R.color.amoled_primary));
                     settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.amoled_primary_dark)));
                     themePref.setSummary(getString(R.string.settings_theme_amoled));
                     settingsActivity.setStatusBarStyle(2);
                } else if(newValue.toString().equals("3")) {
                     editor.putInt("THEME_TYPE",3);
                     recyclerView.setBackgroundColor(getResources().getColor(R.color.amoled_primary_black));
                     settingsActivity.setBackground(new ColorDrawable(getResources().getColor(R.color.amoled_primary_dark)));
                     themePref.setSummary(getString(R.string.settings_theme_amoled_black));
                     settingsActivity.setStatusBarStyle(3);
                }
                editor.commit();
                // Runs after commit, so the store already holds the new number when the activity
                // reapplies its theme.
                settingsActivity.applyTheme();
                settingsActivity.refreshToolbar();
                return true;
            }
        });


        final ListPreference distancePref = findPreference("distance_units_prefs");
        distancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SharedPreferences.Editor editor = prefs.edit();
                // Same mapping as the speed units: "0" gives 0 and anything else gives 1, saved
                // under distance_units.
                if(newValue.toString().equals("0"))
                {
                    editor.putInt("distance_units",0);
                }
                else
                {
                    editor.putInt("distance_units",1);
                }
                editor.commit();
                return true;
            }
        });

        final ListPreference coordinatePref = findPreference("coordinate_types_prefs");
        // Unlike the unit ints, the coordinate type is read as a string under the preference's own
        // key. A missing value defaults to "0", sexagesimal as the pages show it, and any other
        // value counts as decimal degrees.
        if(prefs.getString("coordinate_types_prefs","0").equals("0")) coordinatePref.setSummary(getString(R.string.sexagesimal_Degree));
        else coordinatePref.setSummary(getString(R.string.decimal_degrees));
        coordinatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SharedPreferences.Editor editor = prefs.edit();
                // Writes the same key the list uses, turning any choice other than "0" into "1",
                // and keeps the summary in step.
                if(newValue.toString().equals("0"))
                {
                    editor.putString("coordinate_types_prefs","0");
                    coordinatePref.setSummary(getString(R.string.sexagesimal_Degree));
                }
                else
                {
                    editor.putString("coordinate_types_prefs","1");
                    coordinatePref.setSummary(getString(R.string.decimal_degrees));
                }
                editor.commit();
                return true;
            }
        });

        final ListPreference pressurePref = findPreference("pressure_units_prefs");
        // Without premium the list is hidden and gets no listener.
        if(AppPrefs.isPremium(getActivity())) {
            // Reads the list's own string key, defaulting to "0". A value outside "0" to "4"
            // matches no case, so the XML summary stays.
            switch (prefs.getString("pressure_units_prefs", "0")) {
                case "0":
                    pressurePref.setSummary(getString(R.string.settings_mbar));
                    break;
                case "1":
                    pressurePref.setSummary(getString(R.string.settings_millimeter_of_mercury));
                    break;
                case "2":
                    pressurePref.setSummary(getString(R.string.settings_pounds_per_square_inch));
                    break;
                case "3":
                    pressurePref.setSummary(getString(R.string.settings_space_unit));
                    break;
                case "4":
                    pressurePref.setSummary(getString(R.string.settings_newtons_per_square_meter));
                    break;
            }
            pressurePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the summary changes here and nothing is written to prefs. Saving is
                    // left to the list, which keeps the new value because the listener returns
                    // true.
                    switch (newValue.toString()) {
                        case "0":
                            pressurePref.setSummary(getString(R.string.settings_mbar));
                            break;
                        case "1":
                            pressurePref.setSummary(getString(R.string.settings_millimeter_of_mercury));
                            break;
                        case "2":
                            pressurePref.setSummary(getString(R.string.settings_pounds_per_square_inch));
                            break;
                        case "3":
                            pressurePref.setSummary(getString(R.string.settings_space_unit));
                            break;
                        case "4":
                            pressurePref.setSummary(getString(R.string.settings_newtons_per_square_meter));
                            break;
                    }
                    return true;
                }
            });
        } else {
            pressurePref.setVisible(false);
        }

        final ListPreference temperatureUnitsPref = findPreference("temperature_units_prefs");
        if(AppPrefs.isPremium(getActivity())) {
            // Same pattern as pressure with two units, "0" celsius and "1" fahrenheit, defaulting
            // to "0".
            switch (prefs.getString("temperature_units_prefs","0")) {
                case "0":
                    temperatureUnitsPref.setSummary(getString(R.string.settings_celsius));
                    break;
                case "1":
                    temperatureUnitsPref.setSummary(getString(R.string.settings_fahrenheit));
                    break;
            }
            temperatureUnitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    switch (newValue.toString()) {
                        case "0":
                            temperatureUnitsPref.setSummary(getString(R.string.settings_celsius));
                            break;
                        case "1":
                            temperatureUnitsPref.setSummary(getString(R.string.settings_fahrenheit));
                            break;
                    }
                    return true;
                }
            });
        } else {
            temperatureUnitsPref.setVisible(false);
        }

        final CheckBoxPreference usernamePreference = findPreference("show_username");
        // The checked state is copied from the AppPrefs store, default false, before the premium
        // check, so it is set even when the box ends up hidden.
        usernamePreference.setChecked(prefs.getBoolean("show_username", false));
        if(!AppPrefs.isPremium(getActivity())) {
            usernamePreference.setVisible(false);
        }

        final CheckBoxPreference sensorsPreference = findPreference("show_sensors");
        sensorsPreference.setChecked(prefs.getBoolean("show_sensors", false));
        if(!AppPrefs.isPremium(getActivity())) {
            sensorsPreference.setVisible(false);
            // Without premium the satellite system item is hidden along with the sensors box.
            findPreference("show_satellites_system").setVisible(false);
        }

        // Toggle the fullscreen window flag when the hide status bar setting changes
        CheckBoxPreference hideStatusBar = findPreference("hide_status_bar");
        hideStatusBar.setChecked(prefs.getBoolean("hide_status_bar", false));
        hideStatusBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference passes its new state as a Boolean. The flag acts on the
                // current window at once, and no store write happens here; saving is left to the
                // checkbox accepting the change.
                if ((Boolean)newValue) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                return true;
            }
        });

        CheckBoxPreference keepScreenOnPreference = findPreference("keep_screen_on");
        keepScreenOnPreference.setChecked(prefs.getBoolean("keep_screen_on", false));
        keepScreenOnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The activity applies the screen-on change, and returning true lets the checkbox
                // keep its new state.
                settingsActivity.setKeepScreenOn((Boolean)newValue);
                return true;
            }
        });

    }

    /**
     * Stores rootKey under the base class argument key, which the base class passes to
     * onCreatePreferences as rootKey; a null key shows the root screen.
     */
    public static SettingsFragment newInstance(String rootKey){
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PREFERENCE_ROOT, rootKey);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

}
