/*
 * Shows saved locations on a radar view and in a list, keeps a distance readout to the one
 * location marked as target, and lets the user add, edit, retarget, hide and delete locations.
 * Locations are loaded through DbHelper on a background task, and setupRadar then hands the list
 * to the radar view and to a new RadarRecyclerAdapter. Later adds, edits and deletes change that
 * list in memory first, and then a background task writes the change. updateLocation and
 * rotateCompass are the public entry points for new positions and compass angles. The add/edit
 * dialog keeps two forms of one coordinate in step: signed decimal degrees, and degrees, minutes
 * and seconds with a heading. Text watchers, focus listeners, editor listeners and flag fields
 * keep those updates from looping.
 */
package com.rennenia.gpsdata.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.adapters.CoordinatesTypeAdapter;
import com.rennenia.gpsdata.adapters.RadarRecyclerAdapter;
import com.rennenia.gpsdata.database.DbHelper;
import com.rennenia.gpsdata.helpers.Formatter;
import com.rennenia.gpsdata.interfaces.OnRadarModelOptionSelectedListener;
import com.rennenia.gpsdata.models.RadarModel;
import com.rennenia.gpsdata.views.CircleView;
import com.rennenia.gpsdata.views.RadarView;
import com.rennenia.gpsdata.views.ResizeableImageView;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class FragmentRadar extends Fragment implements View.OnClickListener, OnRadarModelOptionSelectedListener {

    /**
     * Request code sent with the place picker intent started from the dialog's map area.
     */
    private final int REQUEST_PLACES = 1001;

    /**
     * Replaced by each setupRadar call and null until the first database load has finished. The
     * add, edit, delete and visibility paths all call into it, so they need that load done.
     */
    private RadarRecyclerAdapter radarRecyclerAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout radarContainer;
    private ProgressBar loader;
    private ResizeableImageView radarImgView;
    private RadarView radarView;
    private FloatingActionButton addLocationBtn;
    private LinearLayout targetDistanceLayout;
    private TextView radarAccuracyTv;
    private TextView targetDistanceTv;

    private AlertDialog.Builder dialogAddLocation;
    private EditText nameEt, latitudeEt, longitudeEt;
    private EditText latDegEt, latMinutesEt, latSecondsEt;
    private EditText lonDegEt, longMinutesEt, longSecondsEt;
    private RadioButton nRb, sRb, eRb, wRb;
    private CircleView colorView;
    private SwitchCompat switchCompat;
    private SVBar saturationBar;

    /**
     * Colour of the location in the open dialog. It is the accent colour for a new location and
     * the stored colour when editing, and it is replaced when the colour picker is confirmed.
     * addLocationToDb and updateLocationInDb save it.
     */
    private int locationColor;
    /**
     * Angle of the last rotateCompass call, starting at 0. The next animation starts from this
     * angle, so the map turns on from where it stopped.
     */
    private float compassAngle;

    /**
     * Guard shared by every text watcher. A watcher sets it just before it rewrites its own field,
     * so the onTextChanged that this setText triggers skips the range checks. Each onTextChanged
     * clears it at its end. The editor-action listeners also set it, so that filling the split
     * fields skips clamping.
     */
    private boolean shoulntChangeText;
    /**
     * One per split field. Each skips one rebuild of the decimal field from the split fields, then
     * is cleared by the listener that reads it.
     */
    private boolean skipRebuildFromLatDeg;
    private boolean skipRebuildFromLatMinutes;
    private boolean skipRebuildFromLatSeconds;
    private boolean skipRebuildFromLonDeg;
    private boolean skipRebuildFromLongMinutes;
    private boolean skipRebuildFromLongSeconds;

    /**
     * Locations drawn by the radar and scanned for the target. It is set from the database load,
     * and after an add or delete it is set to the adapter's list. It is null until the load
     * finishes, which updateLocation checks.
     */
    private List<RadarModel> radarModels;
    /**
     * Text of a field before its latest edit. The beforeTextChanged of whichever watched field is
     * changing writes it, and an onTextChanged restores it when the new value is out of range. All
     * watchers share this one field.
     */
    private String beforeText;

    /**
     * Latest position passed to updateLocation. The dialog buttons and
     * updateLocationInDbFromLongClick pass it back to updateLocation to refresh the distance after
     * the target changes. It is null until the first update arrives.
     */
    private Location currentLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; widgets are looked up later in initWidgets.
        return inflater.inflate(R.layout.fragment_radar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initWidgets looks views up through getActivity().findViewById and not through the
        // fragment's own view. It runs here, once the inflated layout is part of the activity's
        // window.
        super.onActivityCreated(savedInstanceState);

        // Initialize widgets
        initWidgets();
    }

    @Override
    public void onClick(View view) {
        // Only the add button registers this listener. It opens the dialog in add mode with no
        // model.
        switch (view.getId()) {
            case R.id.add_location_btn:
                showAddLocation(false, null);
                break;
        }
    }

    @Override
    public void onRadarModelVisibilityBtnClicked(RadarModel radarModel) {
        // The shared model is toggled first, so the list redraw a few lines below already shows
        // the new state while the database write runs in the background.
        radarModel.setVisible(!radarModel.isVisible());
        new UpdateLocationAsyncTask().execute(radarModel);
        radarRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRadarModelEditBtnClicked(RadarModel radarModel) {
        showAddLocation(true, radarModel);
    }

    public void showInfoDialog() {
        // The dialog shows only while "show_radar_info" is true, which is its default. Ticking the
        // box stores false and unticking stores true, and the stored value is read the next time
        // this method is called.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences.getBoolean("show_radar_info", true)) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setCancelable(false);
            dialog.setView(R.layout.dialog_dont_show_again);
            // The dialog is created and shown before the lookups below, because an AlertDialog's
            // content views exist only after it is shown. setCancelable(false) leaves the OK
            // button as the only way to close it.
            final AlertDialog alert = dialog.create();
            alert.show();

            CheckBox dontShowAgainCbx = alert.findViewById(R.id.dialog_radar_info_dont_show_again_cbx);
            dontShowAgainCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // commit writes synchronously, so the value is stored before this callback
                    // returns.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("show_radar_info", !checked).commit();
                }
            });

            Button okBtn = alert.findViewById(R.id.dialog_radar_info_ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });
        }
    }

    public RadarView getRadarView() {
        return radarView;
    }

    public void updateLocation(Location location) {
        // Writes straight to the two text views, so initWidgets must have run first. Each call
        // stores the position for later distance refreshes.
        currentLocation = location;

        // Update current accuracy
        radarAccuracyTv.setText(Formatter.getInstance(getContext()).formatAccuracy(location.getAccuracy()));

        // Update distance to target
        boolean anyTarget = false;
        // Each target found overwrites the text, so with several targets the last one in list
        // order would be shown. The add and update paths clear the flag on the other models, which
        // keeps a single target.
        if (radarModels != null) {
            for (RadarModel radarModel : radarModels) {
                if (radarModel.isTarget()) {
                    anyTarget = true;

                    // Update target distance
                    float distance = distanceToLocation(new LatLng(location.getLatitude(), location.getLongitude()),
                            radarModel.getLocation());
                    // distanceToLocation returns metres, and Formatter turns that value into the
                    // display text.
                    targetDistanceTv.setText(Formatter.getInstance(getContext()).formatDistance(distance));
                }
            }
        }

        // If there is no target - set UI to defaults
        if (!anyTarget) {
            // Covers both a null list and a list that has no target.
            targetDistanceTv.setText("-");
        }
    }

    public RadarRecyclerAdapter getRadarRecyclerAdapter() {
        return radarRecyclerAdapter;
    }

    private void initWidgets() {
        // Every lookup goes through the activity. The radar UI stays hidden behind the loader
        // until the background load started at the end of this method reaches setupRadar.
        radarContainer = getActivity().findViewById(R.id.radar_container);
        loader = getActivity().findViewById(R.id.radar_progress_bar);
        radarImgView = getActivity().findViewById(R.id.radar_map_img);
        recyclerView = getActivity().findViewById(R.id.radar_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        radarView = getActivity().findViewById(R.id.radar_view);
        addLocationBtn = getActivity().findViewById(R.id.add_location_btn);
        addLocationBtn.setOnClickListener(this);
        targetDistanceLayout = getActivity().findViewById(R.id.radar_target_distance_layout);
        radarAccuracyTv = getActivity().findViewById(R.id.radar_accuracy_tv);
        targetDistanceTv = getActivity().findViewById(R.id.radar_target_distance_tv);

        // Execute async task to get all locations from db
        new GetLocationsAsyncTask().execute();
    }

    private void setupRadar() {
        // Runs after the first load and again after each add. Each run replaces the adapter and
        // gives the radar the fragment's current list.
        radarView.setRadarModelList(radarModels);

        // Hide loader
        loader.setVisibility(View.GONE);

        // Show radar UI
        radarContainer.setVisibility(View.VISIBLE);

        // The fragment is passed for two of the constructor's parameters, along with the recycler
        // view the adapter is attached to.
        radarRecyclerAdapter = new RadarRecyclerAdapter(getContext(), radarModels, this, this, recyclerView);
        recyclerView.setAdapter(radarRecyclerAdapter);

        // Check if any radar model is a target - if yes set target layout visible
        boolean hasTarget = false;
        for (RadarModel radarModel : radarModels) {
            if (radarModel.isTarget()) {
                hasTarget = true;
                break;
            }
        }

        // Show target layout if needed
        if (hasTarget) {
            // The target layout is only ever made visible here. A list without a target leaves its
            // visibility as it was.
            targetDistanceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These public getters return the latest dialog builder and fields. Each one is null until
     * showAddLocation has run, and after that it refers to the most recently opened dialog.
     */
    public AlertDialog.Builder getDialogAddLocation() {
        return dialogAddLocation;
    }

    public EditText getNameEt() {
        return nameEt;
    }

    public EditText getLatitudeEt() {
        return latitudeEt;
    }

    public EditText getLongitudeEt() {
        return longitudeEt;
    }

    private void hideKeyboard(View view) {
        // Uses the window token of the given view. The focus-loss listeners pass the field that
        // has just lost focus.
        InputMethodManager inputMethodManager=(InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the add or edit dialog and wires up every field. In edit mode radarModel is the model
     * to change, and it is updated in place; in add mode it is null. Every field reference is
     * stored on the fragment and replaced each time the dialog opens.
     */
    private void showAddLocation(final boolean update, final RadarModel radarModel) {
        dialogAddLocation = new AlertDialog.Builder(getActivity());
        dialogAddLocation.setView(R.layout.dialog_add_location);
        if (!update) {
            dialogAddLocation.setTitle(getString(R.string.add_location));
        } else {
            dialogAddLocation.setTitle(getString(R.string.update_location));
        }
        // The buttons get null listeners here and real ones after show() below. A listener set
        // through the builder closes the dialog on every press, while overriding the button's
        // click keeps the dialog open when validation fails.
        if (!update) {
            dialogAddLocation.setPositiveButton(getString(R.string.add), null);
        } else {
            dialogAddLocation.setPositiveButton(getString(R.string.update), null);
        }
        dialogAddLocation.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialogAddLocation.setNeutralButton(getString(R.string.target_location), null);
        final AlertDialog alert = dialogAddLocation.create();
        // getButton returns the buttons only after show(), so the overrides must come after this
        // call.
        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In add mode, any exception from parsing or saving shows the format toast and
                // leaves the dialog open for correction. In update mode the model is saved as soon
                // as validation passes.
                if (!update) {
                    if (validateLocationFields()) {
                        try {
                            addLocationToDb(false);
                            alert.dismiss();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (validateLocationFields()) {
                        updateLocationInDb(radarModel);
                        alert.dismiss();
                    }
                }
            }
        });

        // Neutral button setup
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the positive button but also makes the location the target. In add
                // mode radarModel is null, so the flag comes from addLocationToDb(true). In edit
                // mode the model is flagged first, and updateLocationInDb then clears the flag on
                // every other model.
                if (!update) {
                    if (validateLocationFields()) {
                        try {
                            if (radarModel != null) {
                                radarModel.setTarget(true);
                            }
                            addLocationToDb(true);

                            // If current Location is not null - update distance in UI
                            if (currentLocation != null) {
                                // Recomputes the distance readout at once instead of waiting for
                                // the next position update.
                                updateLocation(currentLocation);
                            }

                            alert.dismiss();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (validateLocationFields()) {
                        if (radarModel != null) {
                            radarModel.setTarget(true);
                        }
                        updateLocationInDb(radarModel);

                        // If current Location is not null - update distance in UI
                        if (currentLocation != null) {
                            updateLocation(currentLocation);
                        }

                        alert.dismiss();
                    }
                }
            }
        });

        final RelativeLayout decimalLayout = alert.findViewById(R.id.radar_decimal_layout);
        final RelativeLayout minutesSecondsLayout = alert.findViewById(R.id.radar_minutes_seconds_layout);
        AppCompatSpinner spinner = alert.findViewById(R.id.coordinates_type_spinner);
        CoordinatesTypeAdapter coordinatesTypeAdapter = new CoordinatesTypeAdapter(getContext(), R.id.spinner_item_tv,
                getResources().getStringArray(R.array.coordinate_types_entries),
                getResources().getStringArray(R.array.coordinate_types_entries));
        spinner.setAdapter(coordinatesTypeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 shows the degrees/minutes/seconds fields and position 1 shows the
                // decimal fields. The choice is stored under "coordinates_view_type" and used the
                // next time the dialog opens.
                if (i == 0) {
                    minutesSecondsLayout.setVisibility(View.VISIBLE);
                    decimalLayout.setVisibility(View.GONE);
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("coordinates_view_type", 0).commit();
                } else {
                    minutesSecondsLayout.setVisibility(View.GONE);
                    decimalLayout.setVisibility(View.VISIBLE);
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("coordinates_view_type", 1).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Restores the stored view type. 0 is the default, so the split fields show first when
        // nothing is stored, and any other stored value selects the decimal layout.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("coordinates_view_type", 0) == 0) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }

        // Each pair of headings is kept exclusive by hand: checking one unchecks its partner. That
        // fires the partner's listener too, so one heading change rebuilds the decimal field
        // twice, with the same result both times.
        nRb = alert.findViewById(R.id.n_rb);
        sRb = alert.findViewById(R.id.s_rb);
        eRb = alert.findViewById(R.id.e_rb);
        wRb = alert.findViewById(R.id.w_rb);
        nRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    sRb.setChecked(false);
                }
                // The helper returns -1 when any split field fails to parse, for example while one
                // is still empty, and that clears the decimal field. A result outside ±90, such as
                // 90° 30' 0" (90.5), shows only a toast and leaves the field as it was.
                double decimal = getDecimalLatitudeFromSplitedCoordinates();

                // Check if correct value
                if (decimal >= -90.0 && decimal <= 90.0) {
                    if (decimal != -1) {
                        latitudeEt.setText(String.format("%.7f", decimal));
                    } else {
                        latitudeEt.setText("");
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                }
            }
        });
        sRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    nRb.setChecked(false);
                }
                double decimal = getDecimalLatitudeFromSplitedCoordinates();

                // Check if correct value
                if (decimal >= -90.0 && decimal <= 90.0) {
                    if (decimal != -1) {
                        latitudeEt.setText(String.format("%.7f", decimal));
                    } else {
                        latitudeEt.setText("");
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                }
            }
        });
        eRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    wRb.setChecked(false);
                }
                // The same rebuild for longitude, with a ±180 range. West gives a negative value:
                // W 122° 25' 9.8" becomes -122.4193889.
                double decimal = getDecimalLongitudeFromSplitedCoordinates();

                // Check if correct value
                if (decimal >= -180.0 && decimal <= 180.0) {
                    if (decimal != -1) {
                        longitudeEt.setText(String.format("%.7f", decimal));
                    } else {
                        longitudeEt.setText("");
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                }
            }
        });
        wRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    eRb.setChecked(false);
                }
                double decimal = getDecimalLongitudeFromSplitedCoordinates();
                // Check if correct value
                if (decimal >= -180.0 && decimal <= 180.0) {
                    if (decimal != -1) {
                        longitudeEt.setText(String.format("%.7f", decimal));
                    } else {
                        longitudeEt.setText("");
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                }
            }
        });


        latDegEt = alert.findViewById(R.id.latitude_degrees_et);
        latMinutesEt = alert.findViewById(R.id.latitude_minutes_et);
        latSecondsEt = alert.findViewById(R.id.latitude_seconds_et);

        lonDegEt = alert.findViewById(R.id.longitude_degrees_et);
        longMinutesEt = alert.findViewById(R.id.longitude_minutes_et);
        longSecondsEt = alert.findViewById(R.id.longitude_seconds_et);


        // When a split field loses focus, the decimal field is rebuilt once more. This is skipped
        // if the decimal editor action set that field's skip flag. The flag is cleared here or in
        // afterTextChanged, whichever reads it first. Losing focus also hides the keyboard.
        latDegEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    try {
                        if (!skipRebuildFromLatDeg) {
                            double decimal = getDecimalLatitudeFromSplitedCoordinates();

                            // Check if correct value
                            if (decimal >= -90.0 && decimal <= 90.0) {
                                if (decimal != -1) {
                                    latitudeEt.setText(String.format("%.7f", decimal));
                                } else {
                                    latitudeEt.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipRebuildFromLatDeg = false;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        // Same handling as the degrees field, for latitude minutes.
        latMinutesEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    try {
                        if (!skipRebuildFromLatMinutes) {
                            double decimal = getDecimalLatitudeFromSplitedCoordinates();

                            // Check if correct value
                            if (decimal >= -90.0 && decimal <= 90.0) {
                                if (decimal != -1) {
                                    latitudeEt.setText(String.format("%.7f", decimal));
                                } else {
                                    latitudeEt.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipRebuildFromLatMinutes = false;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        // Same handling for latitude seconds. The rebuild reads the seconds with a comma turned
        // into a dot.
        latSecondsEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    try {
                        if (!skipRebuildFromLatSeconds) {
                            double decimal = getDecimalLatitudeFromSplitedCoordinates();

                            // Check if correct value
                            if (decimal >= -90.0 && decimal <= 90.0) {
                                if (decimal != -1) {
                                    latitudeEt.setText(String.format("%.7f", decimal));
                                } else {
                                    latitudeEt.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipRebuildFromLatSeconds = false;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        // The longitude counterparts of the three handlers above. They rebuild the longitude field
        // and check the result against ±180.
        lonDegEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    try {
                        if (!skipRebuildFromLonDeg) {
                            double decimal = getDecimalLongitudeFromSplitedCoordinates();

                            // Check if correct value
                            if (decimal >= -180.0 && decimal <= 180.0) {
                                if (decimal != -1) {
                                    longitudeEt.setText(String.format("%.7f", decimal));
                                } else {
                                    longitudeEt.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipRebuildFromLonDeg = false;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        longMinutesEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    try {
                        if (!skipRebuildFromLongMinutes) {
                            double decimal = getDecimalLongitudeFromSplitedCoordinates();

                            // Check if correct value
                            if (decimal >= -180.0 && decimal <= 180.0) {
                                if (decimal != -1) {
                                    longitudeEt.setText(String.format("%.7f", decimal));
                                } else {
                                    longitudeEt.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipRebuildFromLongMinutes = false;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        longSecondsEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    try {
                        if (!skipRebuildFromLongSeconds) {
                            double decimal = getDecimalLongitudeFromSplitedCoordinates();

                            // Check if correct value
                            if (decimal >= -180.0 && decimal <= 180.0) {

                                if (decimal != -1) {
                                    longitudeEt.setText(String.format("%.7f", decimal));
                                } else {
                                    longitudeEt.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipRebuildFromLongSeconds = false;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });


        // Caps the degrees text at 90 and rebuilds the decimal latitude after each change.
        latDegEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    // Example: typing 5 after "9" gives "95", which is over 90. The guard is set
                    // and the field is reset to beforeText "9". That nested setText runs the
                    // callbacks again, and its onTextChanged skips this block and clears the
                    // guard. A value in range is rewritten through parseInt, so "07" becomes "7".
                    // Text that parseInt rejects is left as typed.
                    String strEnteredVal = latDegEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            int num = Integer.parseInt(strEnteredVal);
                            shoulntChangeText = true;
                            if (num <= 90) {
                                latDegEt.setText("" + num);
                            } else {
                                latDegEt.setText(beforeText);
                            }
                            // setText moves the cursor to the start, so it is moved back to the
                            // end to let typing continue.
                            latDegEt.setSelection(latDegEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                // Cleared on every call, including the nested one, so the guard covers exactly one
                // setText.
                shoulntChangeText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every change, including the nested reset above, so the decimal field
                // follows the degrees text. When the decimal editor action filled this field, the
                // flag skips this one pass and is then cleared.
                if (!skipRebuildFromLatDeg) {

                    double decimal = getDecimalLatitudeFromSplitedCoordinates();

                    // Check if correct value
                    if (decimal >= -90.0 && decimal <= 90.0) {
                        if (decimal != -1) {
                            latitudeEt.setText(String.format("%.7f", decimal));
                        } else {
                            latitudeEt.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipRebuildFromLatDeg = false;
                }
            }
        });

        latMinutesEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    String strEnteredVal = latMinutesEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            int num = Integer.parseInt(strEnteredVal);
                            shoulntChangeText = true;
                            // Minutes are capped at 59 and must be whole numbers; only the seconds
                            // fields accept a fraction.
                            if (num <= 59) {
                                latMinutesEt.setText("" + num);
                            } else {
                                latMinutesEt.setText(beforeText);
                            }
                            latMinutesEt.setSelection(latMinutesEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                shoulntChangeText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!skipRebuildFromLatMinutes) {
                    double decimal = getDecimalLatitudeFromSplitedCoordinates();

                    // Check if correct value
                    if (decimal >= -90.0 && decimal <= 90.0) {
                        if (decimal != -1) {
                            latitudeEt.setText(String.format("%.7f", decimal));
                        } else {
                            latitudeEt.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipRebuildFromLatMinutes = false;
                }
            }
        });

        lonDegEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    String strEnteredVal = lonDegEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            int num = Integer.parseInt(strEnteredVal);
                            shoulntChangeText = true;
                            // Longitude degrees are capped at 180.
                            if (num <= 180) {
                                lonDegEt.setText("" + num);
                            } else {
                                lonDegEt.setText(beforeText);
                            }
                            lonDegEt.setSelection(lonDegEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                shoulntChangeText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!skipRebuildFromLonDeg) {
                    double decimal = getDecimalLongitudeFromSplitedCoordinates();

                    // Check if correct value
                    if (decimal >= -180.0 && decimal <= 180.0) {
                        if (decimal != -1) {
                            longitudeEt.setText(String.format("%.7f", decimal));
                        } else {
                            longitudeEt.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipRebuildFromLonDeg = false;
                }
            }
        });

        longMinutesEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    String strEnteredVal = longMinutesEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            int num = Integer.parseInt(strEnteredVal);
                            shoulntChangeText = true;
                            if (num <= 59) {
                                longMinutesEt.setText("" + num);
                            } else {
                                longMinutesEt.setText(beforeText);
                            }
                            longMinutesEt.setSelection(longMinutesEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                shoulntChangeText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!skipRebuildFromLongMinutes) {
                    double decimal = getDecimalLongitudeFromSplitedCoordinates();

                    // Check if correct value
                    if (decimal >= -180.0 && decimal <= 180.0) {
                        if (decimal != -1) {
                            longitudeEt.setText(String.format("%.7f", decimal));
                        } else {
                            longitudeEt.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipRebuildFromLongMinutes = false;
                }
            }
        });

        latSecondsEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    String strEnteredVal = latSecondsEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            // Commas are read as dots for the range check only. The text keeps
                            // whichever separator was typed, because the seconds come back from
                            // String.format in the default locale and may contain a comma.
                            float num = Float.parseFloat(strEnteredVal.replace(",", "."));
                            shoulntChangeText = true;

                            // Accepted when below 60 with at most two digits after the separator.
                            // The substring from the separator includes the separator itself, so
                            // its length must be 3 or less. For example, "12.34" is kept, "12.345"
                            // reverts to the previous text, and "61" reverts on range.
                            if (num < 60.0f) {
                                int index = strEnteredVal.indexOf(",");

                                // A comma is looked for first, then a dot. A separator at position
                                // 0, as in ".5", counts as none, so that text is kept without the
                                // digit count check.
                                if (index == -1 || index == 0) {
                                    index = strEnteredVal.indexOf(".");
                                    if (index != -1 && index != 0) {
                                        try {
                                            if (strEnteredVal.substring(index, strEnteredVal.length()).length() <= 3) {
                                                latSecondsEt.setText(strEnteredVal);
                                            } else {
                                                latSecondsEt.setText(beforeText);
                                            }
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                            latSecondsEt.setText(strEnteredVal);
                                        }
                                    } else {
                                        latSecondsEt.setText(strEnteredVal);
                                    }
                                } else {
                                    try {
                                        if (strEnteredVal.substring(index, strEnteredVal.length()).length() <= 3) {
                                            latSecondsEt.setText(strEnteredVal);
                                        } else {
                                            latSecondsEt.setText(beforeText);
                                        }
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                        latSecondsEt.setText(strEnteredVal);
                                    }
                                }
                            } else {
                                latSecondsEt.setText(beforeText);
                            }
                            latSecondsEt.setSelection(latSecondsEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                shoulntChangeText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!skipRebuildFromLatSeconds) {
                    double decimal = getDecimalLatitudeFromSplitedCoordinates();

                    // Check if correct value
                    if (decimal >= -90.0 && decimal <= 90.0) {
                        if (decimal != -1) {
                            latitudeEt.setText(String.format("%.7f", decimal));
                        } else {
                            latitudeEt.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipRebuildFromLatSeconds = false;
                }
            }
        });

        // The same seconds checks as the latitude seconds field, followed by a longitude rebuild.
        longSecondsEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    String strEnteredVal = longSecondsEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            float num = Float.parseFloat(strEnteredVal.replace(",", "."));
                            shoulntChangeText = true;
                            if (num < 60.0f) {
                                int index = strEnteredVal.indexOf(",");

                                if (index == -1 || index == 0) {
                                    index = strEnteredVal.indexOf(".");
                                    if (index != -1 && index != 0) {
                                        try {
                                            if (strEnteredVal.substring(index, strEnteredVal.length()).length() <= 3) {
                                                longSecondsEt.setText(strEnteredVal);
                                            } else {
                                                longSecondsEt.setText(beforeText);
                                            }
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                            longSecondsEt.setText(strEnteredVal);
                                        }
                                    } else {
                                        longSecondsEt.setText(strEnteredVal);
                                    }
                                } else {
                                    try {
                                        if (strEnteredVal.substring(index, strEnteredVal.length()).length() <= 3) {
                                            longSecondsEt.setText(strEnteredVal);
                                        } else {
                                            longSecondsEt.setText(beforeText);
                                        }
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                        longSecondsEt.setText(strEnteredVal);
                                    }
                                }
                            } else {
                                longSecondsEt.setText(beforeText);
                            }
                            longSecondsEt.setSelection(longSecondsEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                shoulntChangeText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!skipRebuildFromLongSeconds) {
                    double decimal = getDecimalLongitudeFromSplitedCoordinates();

                    // Check if correct value
                    if (decimal >= -180.0 && decimal <= 180.0) {
                        if (decimal != -1) {
                            longitudeEt.setText(String.format("%.7f", decimal));
                        } else {
                            longitudeEt.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_format), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipRebuildFromLongSeconds = false;
                }
            }
        });

        colorView = alert.findViewById(R.id.dialog_add_location_color_view);
        final Button mapBtn = alert.findViewById(R.id.dialog_add_location_map_btn);
        ViewTreeObserver vto = mapBtn.getViewTreeObserver();
        // Runs once after the first layout, when screen positions are known, and removes itself
        // first. It adds the horizontal gap between the colour circle and the map button to the
        // circle's right margin. For example, a circle at x=500 and a button at x=450 adds 50 px.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] locations = new int[2];
                mapBtn.getLocationOnScreen(locations);
                int x = locations[0];

                int[] circleLocations = new int[2];
                colorView.getLocationOnScreen(circleLocations);
                int xLoc = circleLocations[0];

                RelativeLayout.LayoutParams circleParams = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
                circleParams.rightMargin += xLoc - x;
                colorView.setLayoutParams(circleParams);
            }
        });
        final TextView latitudeTv = alert.findViewById(R.id.dialog_add_location_latitude_tv);
        final TextView longitudeTv = alert.findViewById(R.id.dialog_add_location_longitude_tv);
        latitudeEt = alert.findViewById(R.id.dialog_add_location_latitude_et);
        longitudeEt = alert.findViewById(R.id.dialog_add_location_longitude_et);

        // In add mode the dialog starts at the activity's last known position when there is one.
        // Each split field set below triggers its watcher, so the decimal field is cleared while
        // later split fields are still empty and comes out right only after the last seconds field
        // is set. It then holds the value rebuilt from the rounded parts: 52.5100004 becomes
        // 52.5100000.
        if (!update && getActivity() != null && ((MainActivity) getActivity()).getLastLocation() != null) {
            Location location = ((MainActivity) getActivity()).getLastLocation();

            latitudeEt.setText(String.format("%.7f", location.getLatitude()));
            longitudeEt.setText(String.format("%.7f", location.getLongitude()));

            formatLatLng(location.getLatitude(), location.getLongitude());
            latitudeTv.setText(getString(R.string.latitude));
            longitudeTv.setText(getString(R.string.longitude));

            String[] latComps = getCoordinatesComponentsFromLatitude(location.getLatitude());
            if (latComps[0].equals("N")) {
                nRb.setChecked(true);
            } else {
                sRb.setChecked(true);
            }
            latDegEt.setText(latComps[1]);
            latMinutesEt.setText(latComps[2]);
            latSecondsEt.setText(latComps[3]);

            String[] longComps = getCoordinatesComponentsFromLongitude(location.getLongitude());
            if (longComps[0].equals("E")) {
                eRb.setChecked(true);
            } else {
                wRb.setChecked(true);
            }
            lonDegEt.setText(longComps[1]);
            longMinutesEt.setText(longComps[2]);
            longSecondsEt.setText(longComps[3]);
        }
        nameEt = alert.findViewById(R.id.dialog_add_location_name_et);
        if (!update) {
            // The hint shows a date-time name in the same format addLocationToDb uses when the
            // name is left empty. The hint is taken when the dialog opens, so the saved name can
            // show a later time.
            Date date = new Date();
            String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
            String timeString = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
            String nameString = dateString + " " + timeString;
            nameEt.setHint(nameString);
        }
        // Names are limited to 80 characters.
        nameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        nameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });


        latitudeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    // Reverts a decimal latitude outside ±90 to the text before the edit. Text
                    // that parseDouble rejects, such as "-" or "12,", is left alone so that
                    // partial input can be typed. The comma forms are converted later by the focus
                    // and editor handlers.
                    String strEnteredVal = latitudeEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            double num = Double.parseDouble(strEnteredVal);
                            shoulntChangeText = true;
                            if (num <= 90.0 && num >= -90.0) {
                                latitudeEt.setText(strEnteredVal);
                            } else {
                                latitudeEt.setText(beforeText);
                            }
                            latitudeEt.setSelection(latitudeEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                shoulntChangeText = false;
            }

            // The decimal fields do not update the split fields while typing. That happens on
            // focus loss or through the editor action below.
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        longitudeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!shoulntChangeText) {
                    String strEnteredVal = longitudeEt.getText().toString();
                    if (!strEnteredVal.equals("")) {
                        try {
                            double num = Double.parseDouble(strEnteredVal);
                            shoulntChangeText = true;
                            // Longitude allows ±180 inclusive here.
                            if (num <= 180.0 && num >= -180.0) {
                                longitudeEt.setText(strEnteredVal);
                            } else {
                                longitudeEt.setText(beforeText);
                            }
                            longitudeEt.setSelection(longitudeEt.getText().length());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                shoulntChangeText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        latitudeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    // After commas become dots, only text made of digits, '-' and '.' that lies
                    // strictly between -90 and 90 updates the heading and split fields. No skip
                    // flags are set, unlike the editor action, so the split watchers then rebuild
                    // this field. For example, "48.8566" becomes 48° 51' 23.8", and the field then
                    // reads 48.8566111.
                    String correctText = latitudeEt.getText().toString().replace(",", ".");
                    try {
                        if (!correctText.isEmpty() && correctText.matches("[-0-9.]*")) {
                            double latitude = Double.parseDouble(correctText);

                            if (latitude > -90.0 && latitude < 90.0) {
                                formatLatLng(latitude, latitude);
                                latitudeTv.setText(getString(R.string.latitude));

                                String[] latComps = getCoordinatesComponentsFromLatitude(latitude);
                                if (latComps[0].equals("N")) {
                                    nRb.setChecked(true);
                                } else {
                                    sRb.setChecked(true);
                                }
                                latDegEt.setText(latComps[1]);
                                latMinutesEt.setText(latComps[2]);
                                latSecondsEt.setText(latComps[3]);
                            }
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        longitudeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    // The longitude counterpart, strictly inside ±180, with the E/W headings.
                    String correctText = longitudeEt.getText().toString().replace(",", ".");
                    try {
                        if (!correctText.isEmpty() && correctText.matches("[-0-9.]*")) {
                            double longitude = Double.parseDouble(correctText);

                            if (longitude > -180 && longitude < 180) {
                                formatLatLng(longitude, longitude);
                                longitudeTv.setText(getString(R.string.longitude));

                                String[] longComps = getCoordinatesComponentsFromLongitude(longitude);
                                if (longComps[0].equals("E")) {
                                    eRb.setChecked(true);
                                } else {
                                    wRb.setChecked(true);
                                }
                                lonDegEt.setText(longComps[1]);
                                longMinutesEt.setText(longComps[2]);
                                longSecondsEt.setText(longComps[3]);
                            }
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        latitudeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // Runs on the keyboard's action key. The three skip flags make each split field
                // skip its rebuild once, and the guard set before each split setText skips that
                // field's range check. Afterwards the typed text is written back with commas
                // turned into dots, so the field keeps the user's digits and not the value rebuilt
                // to a tenth of a second. Returning false leaves the action to default handling.
                try {
                    String correctText = latitudeEt.getText().toString().replace(",", ".");
                    if (!correctText.isEmpty() && correctText.matches("[-0-9.]*")) {
                        double latitude = Double.parseDouble(correctText);

                        if (latitude > -90.0 && latitude < 90) {

                            skipRebuildFromLatDeg = true;
                            skipRebuildFromLatMinutes = true;
                            skipRebuildFromLatSeconds = true;

                            formatLatLng(latitude, latitude);
                            latitudeTv.setText(getString(R.string.latitude));
                            String[] latComps = getCoordinatesComponentsFromLatitude(latitude);
                            if (latComps[0].equals("N")) {
                                nRb.setChecked(true);
                            } else {
                                sRb.setChecked(true);
                            }

                            // The guard is set again before each setText, because each watcher's
                            // onTextChanged clears it.
                            shoulntChangeText = true;
                            latDegEt.setText(latComps[1]);

                            shoulntChangeText = true;
                            latMinutesEt.setText(latComps[2]);

                            shoulntChangeText = true;
                            latSecondsEt.setText(latComps[3]);

                            // The N/S listeners above rebuilt the field from the old split values.
                            latitudeEt.setText(correctText);
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                return false;
            }
        });


        longitudeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The same steps for longitude, with the E/W radios and the ±180 range.
                try {
                    String correctText = longitudeEt.getText().toString().replace(",", ".");
                    if (!correctText.isEmpty() && correctText.matches("[-0-9.]*")) {
                        double longitude = Double.parseDouble(correctText);

                        if (longitude > -180 && longitude < 180) {
                            skipRebuildFromLonDeg = true;
                            skipRebuildFromLongMinutes = true;
                            skipRebuildFromLongSeconds = true;

                            formatLatLng(longitude, longitude);
                            longitudeTv.setText(getString(R.string.longitude));

                            String[] longComps = getCoordinatesComponentsFromLongitude(longitude);
                            if (longComps[0].equals("E")) {
                                eRb.setChecked(true);
                            } else {
                                wRb.setChecked(true);
                            }

                            shoulntChangeText = true;
                            lonDegEt.setText(longComps[1]);

                            shoulntChangeText = true;
                            longMinutesEt.setText(longComps[2]);

                            shoulntChangeText = true;
                            longSecondsEt.setText(longComps[3]);

                            longitudeEt.setText(correctText);
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                return false;
            }
        });

        final RelativeLayout mapLayout = alert.findViewById(R.id.dialog_add_location_map_layout);
        // Tapping the map area shows the activity's loader and opens the place picker.
        // updateLatLng is the public way to fill the dialog from a chosen LatLng.
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((MainActivity) getActivity()).showLoader();
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    Intent intent = builder.build(getActivity());
                    // Started on the activity, so the picked place is delivered to the activity's
                    // onActivityResult. A failure is logged and takes the loader down.
                    getActivity().startActivityForResult(intent, REQUEST_PLACES);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ((MainActivity) getActivity()).hideLoadingIndicator();
                }
            }
        });


        // Edit mode fills every field from the model. As in the add prefill, the split setters
        // rebuild the decimal fields, so they end at the stored value rounded to a tenth of a
        // second. The labels append the stored position, for example the latitude label followed
        // by [ 52°30'36"N ].
        if (!update) {
            locationColor = getResources().getColor(R.color.colorAccent);
        } else {
            nameEt.setText(radarModel.getName());
            latitudeEt.setText(String.format("%.7f", radarModel.getLocation().latitude));
            longitudeEt.setText(String.format("%.7f", radarModel.getLocation().longitude));

            String[] formattedLatLng = formatLatLng(radarModel.getLocation().latitude, radarModel.getLocation().longitude);
            latitudeTv.setText(getString(R.string.latitude) + " [ " + formattedLatLng[0] + " ]");
            longitudeTv.setText(getString(R.string.longitude) + " [ " + formattedLatLng[1] + " ]");

            String[] latComps = getCoordinatesComponentsFromLatitude(radarModel.getLocation().latitude);
            if (latComps[0].equals("N")) {
                nRb.setChecked(true);
            } else {
                sRb.setChecked(true);
            }
            latDegEt.setText(latComps[1]);
            latMinutesEt.setText(latComps[2]);
            latSecondsEt.setText(latComps[3]);

            String[] longComps = getCoordinatesComponentsFromLongitude(radarModel.getLocation().longitude);
            if (longComps[0].equals("E")) {
                eRb.setChecked(true);
            } else {
                wRb.setChecked(true);
            }

            lonDegEt.setText(longComps[1]);
            longMinutesEt.setText(longComps[2]);
            longSecondsEt.setText(longComps[3]);
            locationColor = radarModel.getColor();
        }
        // The circle shows the dialog's colour. Tapping it opens the picker, which writes back to
        // locationColor and to this view.
        colorView.setCircleColor(locationColor);
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPickerDialog();
            }
        });
    }

    /**
     * Combines heading, degrees, minutes and seconds into signed decimal degrees: N is positive,
     * and anything else, S or neither checked, is negative. For example, N 52° 30' 36.0" gives 52
     * + 30/60 + 36/3600 = 52.51, and S gives -52.51. If any field fails to parse, an empty one for
     * example, it returns -1, and callers clear the decimal field on that value.
     */
    private double getDecimalLatitudeFromSplitedCoordinates() {

        boolean minus;

        double result;
        try {

            if (nRb.isChecked()) {
                minus = false;
            } else {
                minus = true;
            }

            int degrees = Integer.parseInt(latDegEt.getText().toString());
            int minutes = Integer.parseInt(latMinutesEt.getText().toString());
            // Seconds may hold a comma, either typed or from the locale-formatted components, so
            // it is turned into a dot before parsing.
            float seconds = Float.parseFloat(latSecondsEt.getText().toString().replace(",", "."));

            result = minus ? (degrees + ((double) minutes / 60) + ((double) seconds / 3600)) * (-1) : Math.abs((degrees + ((double) minutes / 60) + ((double) seconds / 3600)));
        } catch (Exception exc) {
            exc.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * Public entry that fills the dialog from a LatLng, in the same order as the edit prefill: the
     * decimals first, then the headings and split fields, whose watchers rebuild the decimals. It
     * uses the dialog's fields, so showAddLocation must have run first.
     */
    public void updateLatLng(LatLng latLng) {
        latitudeEt.setText(String.format("%.7f", latLng.latitude));
        longitudeEt.setText(String.format("%.7f", latLng.longitude));
        String[] latComps = getCoordinatesComponentsFromLatitude(latLng.latitude);

        if (latComps[0].equals("N")) {
            nRb.setChecked(true);
        } else {
            sRb.setChecked(true);
        }

        latDegEt.setText(latComps[1]);
        latMinutesEt.setText(latComps[2]);
        latSecondsEt.setText(latComps[3]);

        String[] longComps = getCoordinatesComponentsFromLongitude(latLng.longitude);

        if (longComps[0].equals("E")) {
            eRb.setChecked(true);
        } else {
            wRb.setChecked(true);
        }

        lonDegEt.setText(longComps[1]);
        longMinutesEt.setText(longComps[2]);
        longSecondsEt.setText(longComps[3]);
    }

    /**
     * The longitude version of the latitude helper: E is positive, and W or neither checked is
     * negative. W 122° 25' 9.8" gives -122.4193889.
     */
    private double getDecimalLongitudeFromSplitedCoordinates() {

        boolean minus;

        double result;
        try {

            if (eRb.isChecked()) {
                minus = false;
            } else {
                minus = true;
            }

            int degrees = Integer.parseInt(lonDegEt.getText().toString());
            int minutes = Integer.parseInt(longMinutesEt.getText().toString());
            float seconds = Float.parseFloat(longSecondsEt.getText().toString().replace(",", "."));

            result = minus ? (degrees + ((double) minutes / 60) + ((double) seconds / 3600)) * (-1) : Math.abs((degrees + ((double) minutes / 60) + ((double) seconds / 3600)));
        } catch (Exception exc) {
            exc.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * Saves a model that was already changed elsewhere, such as a new target flag, without reading
     * any dialog field. A new target clears the flag on every other model in memory, and the
     * background task then writes this model and, for a target, every model's flag.
     */
    public void updateLocationInDbFromLongClick(RadarModel radarModel) {

        // Before updating database exclude other target locations from updating if this is a new target
        if (radarModel.isTarget()) {
            for (RadarModel model : radarModels) {
                if (model != radarModel) {
                    model.setTarget(false);
                }
            }
        }

        // Execute async task to update location in db
        new UpdateLocationAsyncTask().execute(radarModel);

        // If current Location is not null - update distance in UI
        if (currentLocation != null) {
            updateLocation(currentLocation);
        }

        radarRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the dialog, so it runs only after validateLocationFields has passed; parseDouble would
     * throw on text the validator rejects. The model is changed in place, so the list and radar
     * hold the new values before the database write finishes.
     */
    public void updateLocationInDb(RadarModel radarModel) {

        // Retrieve data from all edittexts
        String name = nameEt.getText().toString();
        // replaceAll takes a regex, but "," has no special meaning in one, so this acts like
        // replace.
        String latitudeString = latitudeEt.getText().toString().replaceAll(",", ".");
        String longitudeString = longitudeEt.getText().toString().replaceAll(",", ".");
        double latitude = Double.parseDouble(latitudeString);
        double longitude = Double.parseDouble(longitudeString);

        // Update variables
        radarModel.setName(name);
        radarModel.setLocation(new LatLng(latitude, longitude));
        radarModel.setColor(locationColor);

        // Before updating database exclude other target locations from updating if this is a new target
        if (radarModel.isTarget()) {
            for (RadarModel model : radarModels) {
                if (model != radarModel) {
                    model.setTarget(false);
                }
            }
        }

        // Execute async task to update location in db
        new UpdateLocationAsyncTask().execute(radarModel);

        // Sort radar models
        radarRecyclerAdapter.sortModels();
    }

    /**
     * Asks for confirmation. Only Yes starts the background delete, and the list and radar change
     * when that task ends, not at the click.
     */
    public void deleteRadarModel(final RadarModel radarModel) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.delete_location));
        dialog.setMessage(getString(R.string.delete_location_message) + " '" + radarModel.getName() + "'?");
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Execute async task to remove location from db in background
                new DeleteLocationAsyncTask().execute(radarModel);

                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Builds a new model from the dialog and adds it. The first location in the list becomes the
     * target whatever isTarget says. The model goes into the adapter's list before the database
     * write, and setupRadar then rebuilds the adapter and the radar from that list.
     */
    private void addLocationToDb(boolean isTarget) {
        // Retrieve data from all edittexts
        String name = nameEt.getText().toString();

        // If was not set set default name as current date and time
        if (name.isEmpty()) {
            // Create name from current date and time
            Date date = new Date();
            String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
            String timeString = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
            name = dateString + " " + timeString;
        }

        String latitudeString = latitudeEt.getText().toString().replaceAll(",", ".");
        String longitudeString = longitudeEt.getText().toString().replaceAll(",", ".");
        // Parse errors propagate to the dialog's add handler, which shows the format toast and
        // keeps the dialog open.
        double latitude = Double.parseDouble(latitudeString);
        double longitude = Double.parseDouble(longitudeString);

        // Set default target if this is first added location
        boolean makeTarget;
        if (radarRecyclerAdapter.getRadarModels().isEmpty()) {
            makeTarget = true;
        } else {
            makeTarget = isTarget;
        }

        // Create RadarModel for the new location
        RadarModel radarModel = new RadarModel(0, name, new LatLng(latitude, longitude), locationColor, true, makeTarget);

        radarRecyclerAdapter.getRadarModels().add(radarModel);

        // Before updating database exclude other target locations from updating if this is a new target
        if (radarModel.isTarget()) {
            for (RadarModel model : radarRecyclerAdapter.getRadarModels()) {
                if (model != radarModel) {
                    model.setTarget(false);
                }
            }
        }

        // Execute async task to add location to db
        new AddLocationAsyncTask().execute(radarModel);
        // The fragment now points at the adapter's list, and setupRadar passes that same list to
        // the radar and to a new adapter.
        radarModels = radarRecyclerAdapter.getRadarModels();
        setupRadar();
    }

    /**
     * True only when all six split fields and both decimal fields are filled, the decimals are
     * plain numbers of digits with an optional leading '-' and one optional '.' (commas read as
     * dots), and the values lie within the ranges below. Each failure shows its own toast.
     */
    private boolean validateLocationFields() {
        boolean isValid = false;

        // The six split fields are checked first. An empty one gives the same fill-all-fields
        // toast as an empty decimal field.
        if (!latDegEt.getText().toString().isEmpty()
                && !latMinutesEt.getText().toString().isEmpty()
                && !latSecondsEt.getText().toString().isEmpty()
                && !lonDegEt.getText().toString().isEmpty()
                && !longMinutesEt.getText().toString().isEmpty()
                && !longSecondsEt.getText().toString().isEmpty()) {

            // Check if user filled both latitude and longitude editTexts
            if (!latitudeEt.getText().toString().replace(",", ".").isEmpty() && !longitudeEt.getText().toString().replace(",", ".").isEmpty()) {
                // Check if latitude and longitude have correct format (matches double pattern)
                if (!latitudeEt.getText().toString().replace(",", ".").matches("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
                    // Reached when the text, after commas become dots, is not a number such as
                    // "12", "12.", ".5" or "-0.5". Text like "-", "1.2.3" or "+5" lands here.
                    Toast.makeText(getContext(), getString(R.string.wrong_latitude_format), Toast.LENGTH_SHORT).show();
                } else if (!longitudeEt.getText().toString().replace(",", ".").matches("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
                    Toast.makeText(getContext(), getString(R.string.wrong_longitude_format), Toast.LENGTH_SHORT).show();
                } else {
                    // Validate coordinates intervals
                    double latitude = Double.parseDouble(latitudeEt.getText().toString().replace(",", "."));
                    double longitude = Double.parseDouble(longitudeEt.getText().toString().replace(",", "."));
                    // The bounds are strict: "90" or "-180" is rejected with the values toast,
                    // while "89.9999999" passes.
                    if (latitude > -90.0 && latitude < 90 && longitude > -180.0 && longitude < 180.0) {
                        isValid = true;
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_coordinates_values), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.fill_all_fields_before_adding), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.fill_all_fields_before_adding), Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    /**
     * Opens the picker on the current colour and shows the old colour in the centre for
     * comparison. The dialog cannot be cancelled and has only an OK button. OK reads the
     * saturation/value bar's colour into locationColor and repaints the circle when the add
     * dialog's view exists.
     */
    private void showColorPickerDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        dialog.setView(R.layout.dialog_color_picker);
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Set new color and show on dialog
                locationColor = saturationBar.getColor();

                if (colorView != null) {
                    colorView.setCircleColor(locationColor);
                }
                dialog.dismiss();
            }
        });
        final AlertDialog alert = dialog.create();
        alert.show();

        ColorPicker colorPicker = alert.findViewById(R.id.color_picker);
        colorPicker.setShowOldCenterColor(true);
        colorPicker.setOldCenterColor(locationColor);
        colorPicker.setColor(locationColor);
        saturationBar = alert.findViewById(R.id.color_saturation_bar);
        // Linking the bar to the picker is what lets the OK handler read the chosen colour from
        // the bar alone.
        colorPicker.addSVBar(saturationBar);
    }

    /**
     * Turns the map image from the last angle to the new one about its centre and passes the angle
     * to the radar. A 1 ms duration makes the turn effectively instant. fillAfter keeps the image
     * at the end angle, since a view animation changes only how the view is drawn. Example: calls
     * with 30 and then 45 animate 0→30 and then 30→45.
     */
    public void rotateCompass(float angle) {
        RotateAnimation animation = new RotateAnimation(compassAngle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1);
        animation.setFillAfter(true);
        radarImgView.startAnimation(animation);
        radarView.setRotationAngle(angle);
        compassAngle = angle;
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0]. One slot is enough,
     * because the bearings it can also return are not requested.
     */
    private float distanceToLocation(LatLng location, LatLng destinationLocation) {
        float[] results = new float[1];
        Location.distanceBetween(location.latitude,
                location.longitude,
                destinationLocation.latitude,
                destinationLocation.longitude,
                results);
        return results[0];
    }

    /**
     * Splits signed decimal degrees into heading, whole degrees, whole minutes and seconds with
     * one decimal, returned as strings in that order. The dialog puts them into the radios and the
     * split fields.
     */
    private String[] getCoordinatesComponentsFromLatitude(double latitude) {
        String degrees;
        String minutes;
        String seconds;
        String heading;

        // All parts come from the total rounded to a tenth of a second, so 10.99999 gives 11°0'0.0"
        // and not 60 seconds. Example: 52.51 × 3600 = 189036, 189036 / 3600 = 52,
        // (189036 % 3600) / 60 = 1836 / 60 = 30.
        long latTenthsRounded = Math.round(latitude * 36000);
        // Dividing the long truncates toward zero, so a negative total keeps its sign in every
        // part until Math.abs below.
        int latSecondsRounded = (int) (latTenthsRounded / 10);
        float latSeconds = (float) (latTenthsRounded / 10.0);
        int latDegrees = latSecondsRounded / 3600;
        int latMinutes = Math.abs((latSecondsRounded % 3600)) / 60;
        // Seconds keep a tenth and are printed with one decimal: 189036 % 60 = 36.0. Java's %
        // keeps the sign, so negative inputs are made positive below.
        latSeconds %= 60;

        // The sign of the rounded total picks the heading, e.g. -33.5 and -0.5 give "S".
        if (latTenthsRounded >= 0) {
            heading = "N";
        } else {
            heading = "S";
        }
        degrees = "" + Math.abs(latDegrees);
        minutes = "" + Math.abs(latMinutes);

        float absLatSeconds = Math.abs(latSeconds);
        seconds = String.format("%.1f", absLatSeconds);

        return new String[]{heading, degrees, minutes, seconds};
    }

    /**
     * Longitude version: heading E or W from the sign of the rounded total, otherwise the same
     * arithmetic as for latitude.
     */
    private String[] getCoordinatesComponentsFromLongitude(double longitude) {
        String degrees;
        String minutes;
        String seconds;
        String heading;

        // Example: -122.4194 × 36000 = -4407098.4, which rounds to -4407098. Dividing by 10 gives
        // -440709 whole seconds, so degrees = -122 and minutes = (1509 / 60) = 25. The seconds are
        // -440709.8 % 60 = -9.8. The result is W, 122, 25, "9.8".
        long longTenthsRounded = Math.round(longitude * 36000);
        int longSecondsRounded = (int) (longTenthsRounded / 10);
        float longSeconds = (float) (longTenthsRounded / 10.0);
        int longDegrees = longSecondsRounded / 3600;
        int longMinutes = Math.abs((longSecondsRounded % 3600)) / 60;
        longSeconds %= 60;

        if (longTenthsRounded >= 0) {
            heading = "E";
        } else {
            heading = "W";
        }

        degrees = "" + Math.abs(longDegrees);
        minutes = "" + Math.abs(longMinutes);

        float absLongSeconds = Math.abs(longSeconds);
        seconds = String.format("%.1f", absLongSeconds);

        return new String[]{heading, degrees, minutes, seconds};
    }

    /**
     * Builds display strings such as "52°30'36\"N" from signed decimal degrees. The heading comes
     * from the sign of the rounded total, as in the component helpers.
     */
    private String[] formatLatLng(double latitude, double longitude) {

        // The rounded whole seconds only decide the heading below.
        int latSeconds = (int) Math.round(latitude * 3600);
        int latDegrees = latSeconds / 3600;

        int longSeconds = (int) Math.round(longitude * 3600);
        int longDegrees = longSeconds / 3600;

        // Location.convert with FORMAT_SECONDS separates degrees, minutes and seconds with colons,
        // and the seconds may carry a fraction whose separator can be ',' or '.' depending on
        // locale. The colons become ° and ', and the fraction is cut off, so seconds are
        // truncated, not rounded. With no fraction, as for 10.5 giving "10:30:0", indexOf returns
        // -1, substring throws and the catch keeps the whole string.
        String latitudeString = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        String longitudeString = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);

        latitudeString = latitudeString.replaceFirst(":", "°");
        latitudeString = latitudeString.replaceFirst(":", "'");

        try {
            if (latitudeString.contains(",")) {
                latitudeString = latitudeString.substring(0, latitudeString.indexOf(','));
            } else {
                latitudeString = latitudeString.substring(0, latitudeString.indexOf('.'));
            }
        } catch (Exception exc) {
        }


        longitudeString = longitudeString.replaceFirst(":", "°");
        longitudeString = longitudeString.replaceFirst(":", "'");
        try {
            if (longitudeString.contains(",")) {
                longitudeString = longitudeString.substring(0, longitudeString.indexOf(','));
            } else {
                longitudeString = longitudeString.substring(0, longitudeString.indexOf('.'));
            }
        } catch (Exception exc) {
        }

        latitudeString += "\"";
        longitudeString += "\"";

        String latitudeHeading;
        // The heading comes from the rounded total, so -0.0001 (-0.36 s, rounded to 0) is labelled
        // N.
        if (latSeconds >= 0) {
            latitudeHeading = "N";
        } else {
            latitudeHeading = "S";
        }

        String longitudeHeading;
        if (longSeconds >= 0) {
            longitudeHeading = "E";
        } else {
            longitudeHeading = "W";
        }

        latitudeString += latitudeHeading;
        longitudeString += longitudeHeading;

        return new String[]{latitudeString, longitudeString};
    }

    /**
     * Deletes on a worker thread and hands the model back to the UI thread for the list update.
     */
    private class DeleteLocationAsyncTask extends AsyncTask<RadarModel, Void, RadarModel> {

        @Override
        protected RadarModel doInBackground(RadarModel... radarModels) {
            // Execute delete query on db and return location
            new DbHelper(getContext()).deleteLocation(radarModels[0]);
            return radarModels[0];
        }

        @Override
        protected void onPostExecute(RadarModel radarModel) {
            super.onPostExecute(radarModel);

            // isAdded is checked because the fragment may have left its activity while the task
            // ran.
            if (radarModel != null && isAdded()) {
                radarRecyclerAdapter.removeLocation(radarModel);
                // The radar and the distance read the fragment's list, so it follows the
                // adapter's list, as after an add.
                radarModels = radarRecyclerAdapter.getRadarModels();
                radarView.setRadarModelList(radarModels);

                // The distance text is reset only when no target is left; the target layout stays
                // visible.
                boolean anyTarget = false;
                for (RadarModel model : radarRecyclerAdapter.getRadarModels()) {
                    if (model.isTarget()) {
                        anyTarget = true;
                    }
                }

                if (!anyTarget) {
                    targetDistanceTv.setText("-");
                }
            }
        }
    }

    /**
     * Loads every saved location off the UI thread. setupRadar runs only when the load returned a
     * list and the fragment is still attached; otherwise the loader stays showing.
     */
    private class GetLocationsAsyncTask extends AsyncTask<Void, Void, List<RadarModel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<RadarModel> doInBackground(Void... voids) {
            // Execute get all locations query on db and return List<RadarModel>
            return new DbHelper(getContext()).getLocations();
        }

        @Override
        protected void onPostExecute(List<RadarModel> radarModels) {
            super.onPostExecute(radarModels);

            if (radarModels != null && isAdded()) {
                FragmentRadar.this.radarModels = radarModels;

                // Setup radar view
                setupRadar();
            }
        }
    }

    /**
     * Writes the model. When it is the target, the task also writes the target flags of the
     * fragment's whole list, so flags cleared in memory reach the database.
     */
    private class UpdateLocationAsyncTask extends AsyncTask<RadarModel, Void, Void> {

        @Override
        protected Void doInBackground(RadarModel... radarModel) {
            // Execute update location query on db
            new DbHelper(getContext()).updateLocation(radarModel[0]);

            // Update other locations if needed (if this location becomes a target)
            if (radarModel[0].isTarget()) {
                new DbHelper(getContext()).updateTargetLocations(radarModels);
            }

            return null;
        }
    }

    /**
     * Inserts the new model. When it is the target, the task also writes the target flags of the
     * fragment's list, so the flags cleared in memory on the other models reach the database.
     */
    private class AddLocationAsyncTask extends AsyncTask<RadarModel, Void, Void> {

        @Override
        protected Void doInBackground(RadarModel... radarModel) {
            // Execute add location query on db
            new DbHelper(getContext()).addLocation(radarModel[0]);

            // Update other locations if needed (if this location becomes a target)
            if (radarModel[0].isTarget()) {
                new DbHelper(getContext()).updateTargetLocations(radarModels);
            }

            return null;
        }
    }
}
