/*
 * Builds the settings screen from the preferences XML and keeps each unit list's summary in step
 * with its stored choice. Speed and distance choices are also mirrored as int 0 or 1 under their
 * own keys. Pressure and temperature are offered only when Settings.isPremiumVersion holds and are
 * hidden otherwise. The two checkboxes take effect at once: one toggles fullscreen on the host
 * window, and the other is passed to SettingsActivity. All of this is wired in initPreferences,
 * which onViewCreated calls, and every listener returns true so the preference keeps its new
 * value.
 */
package com.rennenia.gpsdata.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rennenia.applib.logic.Settings;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.SettingsActivity;

import androidx.preference.CheckBoxPreference;

public class PreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * Factory for an instance whose arguments name the preference screen to show as root; a null
     * rootKey shows the whole XML root.
     */
    public static PreferencesFragment newInstance(String rootKey) {
        Bundle args = new Bundle();
        // rootKey goes under the argument key that the preference fragment reads as its
        // root, so a nested screen can be opened by its key.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);

        PreferencesFragment fragment = new PreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This only delegates; the list background and the preference wiring happen later, in
        // onViewCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView listView = getListView();
        listView.setBackgroundColor(getResources().getColor(R.color.WindowBackgroundColor));
        // This runs after super.onViewCreated, so the list view exists and the preferences from
        // onCreatePreferences can be found.
        initPreferences();
    }

    private void initPreferences() {
        // Values are read from the default shared preferences. Each key looked up below must exist
        // in the XML, because the results of findPreference are used directly.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        final ListPreference speedUnitPreferences = findPreference("speed_units_prefs");


        // speed_units holds an int written by the listener below; 0, or no value written yet,
        // means km/h, and any other value means mph.
        if (prefs.getInt("speed_units", 0) == 0)
            speedUnitPreferences.setSummary(getString(R.string.metric_kmh));
        else speedUnitPreferences.setSummary(getString(R.string.imperial_mph));

        speedUnitPreferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = prefs.edit();
                // The list delivers its value as a string: "0" maps to 0 and metric, anything else
                // to 1 and imperial. commit writes the int synchronously, and the list then stores
                // its own string value because true is returned.
                if (newValue.toString().equals("0")) {
                    editor.putInt("speed_units", 0);
                    speedUnitPreferences.setSummary(getString(R.string.metric_kmh));
                } else {
                    editor.putInt("speed_units", 1);
                    speedUnitPreferences.setSummary(getString(R.string.imperial_mph));
                }
                editor.commit();
                return true;
            }
        });

        final ListPreference distanceUnitPreferences = findPreference("distance_units_prefs");


        // Same scheme as speed: distance_units 0 or unset means meters, and any other value means
        // feet.
        if (prefs.getInt("distance_units", 0) == 0)
            distanceUnitPreferences.setSummary(getString(R.string.metric_meters));
        else distanceUnitPreferences.setSummary(getString(R.string.imperial_feet));

        distanceUnitPreferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = prefs.edit();
                if (newValue.toString().equals("0")) {
                    editor.putInt("distance_units", 0);
                    distanceUnitPreferences.setSummary(getString(R.string.metric_meters));
                } else {
                    editor.putInt("distance_units", 1);
                    distanceUnitPreferences.setSummary(getString(R.string.imperial_feet));
                }
                editor.commit();
                return true;
            }
        });

        final ListPreference pressureUnitPreferences = findPreference("pressure_units_prefs");

        // Pressure reads the list's own string value, which defaults to "0" for mbar/hPa. A value
        // outside "0" to "4" leaves the summary as it was.
        if (Settings.isPremiumVersion(getContext())) {
            switch (prefs.getString("pressure_units_prefs", "0")) {
                case "0":
                    pressureUnitPreferences.setSummary(getString(R.string.mbar_hpa));
                    break;
                case "1":
                    pressureUnitPreferences.setSummary(getString(R.string.torr_mmhg));
                    break;
                case "2":
                    pressureUnitPreferences.setSummary(getString(R.string.psi));
                    break;
                case "3":
                    pressureUnitPreferences.setSummary(getString(R.string.in_hg));
                    break;
                case "4":
                    pressureUnitPreferences.setSummary(getString(R.string.kilo_pascal));
                    break;
            }


            // Only the summary changes here; the list itself stores the new string because the
            // listener returns true.
            pressureUnitPreferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    switch (newValue.toString()) {
                        case "0":
                            pressureUnitPreferences.setSummary(getString(R.string.mbar_hpa));
                            break;
                        case "1":
                            pressureUnitPreferences.setSummary(getString(R.string.torr_mmhg));
                            break;
                        case "2":
                            pressureUnitPreferences.setSummary(getString(R.string.psi));
                            break;
                        case "3":
                            pressureUnitPreferences.setSummary(getString(R.string.in_hg));
                            break;
                        case "4":
                            pressureUnitPreferences.setSummary(getString(R.string.kilo_pascal));
                            break;
                    }
                    return true;
                }
            });

        } else {
            // Without premium, the entry is hidden and gets no listener.
            pressureUnitPreferences.setVisible(false);
        }

        final ListPreference temperatureUnitPreferences = findPreference("temperature_units_prefs");

        if (Settings.isPremiumVersion(getContext())) {
            // Temperature shows Celsius for "0" or unset and Fahrenheit for "1"; any other value
            // leaves the summary as defined in the XML.
            switch (prefs.getString("temperature_units_prefs", "0")) {
                case "0":
                    temperatureUnitPreferences.setSummary(getString(R.string.unit_celsius));
                    break;
                case "1":
                    temperatureUnitPreferences.setSummary(getString(R.string.unit_fahrenheit));
                    break;
            }


            temperatureUnitPreferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    switch (newValue.toString()) {
                        case "0":
                            temperatureUnitPreferences.setSummary(getString(R.string.unit_celsius));
                            break;
                        case "1":
                            temperatureUnitPreferences.setSummary(getString(R.string.unit_fahrenheit));
                            break;
                    }
                    return true;
                }
            });
        } else {
            temperatureUnitPreferences.setVisible(false);
        }



        CheckBoxPreference hideStatusBarPreference = findPreference("hide_status_bar");
        // The checkbox is set from the stored flag, which is false when unset.
        hideStatusBarPreference.setChecked(prefs.getBoolean("hide_status_bar", false));
        hideStatusBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Adding FLAG_FULLSCREEN hides the status bar on the host window right away, and
                // clearing it shows the bar again.
                if ((Boolean) newValue == true){

                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                else{
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                return true;
            }
        });

        CheckBoxPreference keepScreenOnPreference = findPreference("keep_screen_on");
        keepScreenOnPreference.setChecked(prefs.getBoolean("keep_screen_on", false));
        // The host must be SettingsActivity, which receives the new checked state as soon as it
        // changes.
        keepScreenOnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setKeepScreenOn((Boolean) newValue);
                return true;
            }
        });

    }


}
