/*
 * Manages a list of saved places with a compass, a radar and a distance readout, and lets the user
 * add, edit, delete, enable and activate places through dialogs. Places are loaded from
 * LocationDatabase on a background task when the fragment starts. Every insert, update and delete
 * also runs on a background AsyncTask, while the in-memory list, adapter and radar change on the
 * UI thread. The add/edit dialog keeps a decimal notation and a degree/minute/second (DMS)
 * notation of the same point in step through watchers and listeners. The shared updatingText flag
 * and the per-field skip flags stop those listeners from feeding back into each other. Activating
 * a place clears the flag on the others, and updateLocation shows the distance from the latest fix
 * to the active place.
 */
package app.gpsdata.ui;

import timeToFirstFix.GpsPoint;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.LocationDatabase;
import app.display.UnitFormatter;
import prefs.AppPrefs;
import app.ui.FontArrayAdapter;
import app.ui.LocationAdapter;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.activities.PlacePickerActivity;
import com.rennenia.gpsdata.views.CircleView;
import com.rennenia.gpsdata.views.RadarView;
import com.rennenia.gpsdata.views.ResizeableImageView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import lastSpeedTime.BaseFragment;
import lastSpeedTime.PlaceCallbacks;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class CoordinateFragment extends BaseFragment implements View.OnClickListener, PlaceCallbacks {
    /**
     * Color shown in the dialog's circle and stored with a saved place. It is the default color
     * resource for a new place and the place's own color when editing, and the color picker's
     * select button replaces it.
     */
    private int circleColor;
    /**
     * The list container and loading bar are swapped by refreshList once places have loaded: the
     * bar is hidden and the list shown.
     */
    private RelativeLayout listContainer;
    private ProgressBar loadingBar;
    private EditText latDecimalEdit;
    private EditText lonDecimalEdit;
    private EditText nameEdit;
    private SVBar colorSvBar;
    /**
     * Holds the point from the map picker, or the point a share item last took from the decimal
     * fields or the last fix.
     */
    private LatLng pickedLatLng;
    /**
     * Latest fix passed to updateLocation. The share items fall back to it, and the activation
     * paths use it to recompute the distance text at once.
     */
    private Location lastLocation;

    private CircleView colorCircle;

    /**
     * Rotated by onCompassRotate. It is found in the fragment's own view, while the other views in
     * bindViews are looked up through the activity.
     */
    private ResizeableImageView compassImage;
    private LinearLayout activeLayout;
    private TextView accuracyText;
    private TextView distanceText;

    private FloatingActionButton addButton;

    /**
     * Null until LoadPlacesTask delivers a result, which is why updateLocation checks it. After
     * saveNewPlace it refers to the adapter's own item list.
     */
    private List<GpsPoint> placeList;
    private RecyclerView recyclerView;
    /**
     * Non-null only between showSaveDialog and the dismissal of that dialog; its dismiss listener
     * clears it, and isDialogClosed tests it.
     */
    private AlertDialog.Builder dialogBuilder;
    private LocationAdapter placeAdapter;
    private RadarView radarView;

    /**
     * Request code sent with the map picker intent.
     */
    private final int requestCode = 1001;
    /**
     * These radios and DMS fields belong to the save dialog and are looked up again each time
     * showSaveDialog runs, so they stay null until the first dialog opens.
     */
    private RadioButton latNorthRadio;
    private RadioButton latSouthRadio;
    private EditText latDegreeEdit;
    private EditText latMinuteEdit;
    private EditText latSecondEdit;

    private RadioButton lonEastRadio;
    private RadioButton lonWestRadio;
    private EditText lonDegreeEdit;
    private EditText lonMinuteEdit;
    private EditText lonSecondEdit;

    /**
     * Text of a field just before its latest change, written by every watcher's beforeTextChanged
     * and restored when the new text is out of range. All fields share it, so it only holds the
     * text of whichever field changed last.
     */
    private String previousText;
    // guards the text watchers against reacting to their own setText calls
    private boolean updatingText;
    /**
     * Azimuth of the previous compass update, used as the start angle of the next rotation.
     */
    private float compassAngle;
    // set before the degree/minute/second fields are filled from a decimal value,
    // so their watchers skip recomputing the decimal value once
    private boolean skipLatSecondUpdate;
    /**
     * The longitude flags work the same way and are set together by the longitude decimal field's
     * editor action.
     */
    private boolean skipLonMinuteUpdate;
    private boolean skipLonSecondUpdate;
    private boolean skipLonDegreeUpdate;
    private boolean skipLatMinuteUpdate;
    private boolean skipLatDegreeUpdate;

    /**
     * Splits a signed decimal latitude into {hemisphere, degrees, minutes, seconds}, all from the
     * value rounded to tenths of a second; the hemisphere follows the sign of the value. Seconds
     * are formatted to one decimal in the default locale, so the separator may be a comma.
     * Example: -33.8688 gives -121927.68 s, rounded to -121927.7, which yields "S", "33", "52",
     * "7.7".
     */
    private String[] toLatitudeParts(double latDegree) {
        int secondsResult = (int) (Math.round(latDegree * 36000) / 10.0);
        int degreeResult = secondsResult / 3600;
        int minuteResult = Math.abs(secondsResult % 3600) / 60;
        String latSide = latDegree >= 0 ? "N" : "S";
        double roundedSeconds = Math.round(latDegree * 36000) / 10.0;
        float secondResult = Math.abs((float) roundedSeconds % 60);

        return new String[]{latSide, Math.abs(degreeResult) + "", minuteResult + "", String.format("%.1f", secondResult)};
    }

    /**
     * Same split as toLatitudeParts, with E for non-negative and W for negative values. Example:
     * 151.2093 gives 544353.5 s after rounding to tenths; the int part 544353 yields 151 degrees
     * and 12 minutes, and the seconds are 544353.5 mod 60 = 33.5, so the result is "E", "151",
     * "12", "33.5".
     */
    private String[] toLongitudeParts(double lonDegree) {
        int secondsResult = (int) (Math.round(lonDegree * 36000) / 10.0);
        int degreeResult = secondsResult / 3600;
        int minuteResult = Math.abs(secondsResult % 3600) / 60;
        String lonSide = lonDegree >= 0 ? "E" : "W";
        double roundedSeconds = Math.round(lonDegree * 36000) / 10.0;
        float secondResult = Math.abs((float) roundedSeconds % 60);

        return new String[]{lonSide, Math.abs(degreeResult) + "", minuteResult + "", String.format("%.1f", secondResult)};
    }

    /**
     * Rebuilds a signed decimal latitude from the radios and the three DMS fields. Seconds may use
     * a comma as separator. Example: south with 33, 52 and 7.7 gives 33 + 0.8666667 + 0.0021389,
     * negated to -33.8688056.
     */
    private double readLatitude() {
        try {
            // The sign depends only on the north radio, so a latitude with neither radio checked
            // counts as south.
            boolean southSide = !latNorthRadio.isChecked();
            int degrees = Integer.parseInt(latDegreeEdit.getText().toString());
            int minutes = Integer.parseInt(latMinuteEdit.getText().toString());
            float seconds = Float.parseFloat(latSecondEdit.getText().toString().replace(",", "."));
            double lat = degrees + minutes / 60.0 + seconds / 3600.0;
            if (southSide) {
                return lat * -1;
            }
            // Math.abs makes a north value positive even if a minus sign was typed in the degree
            // field.
            return Math.abs(lat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when any field is empty or does not parse, for example while a field is being
        // cleared; the callers compare the result with -1 to decide whether to clear the decimal
        // field.
        return -1;
    }

    /**
     * Same as readLatitude for longitude. Here westSide is true when the east radio is unchecked,
     * so the value is negated for west.
     */
    private double readLongitude() {
        try {
            boolean westSide = !lonEastRadio.isChecked();
            int degrees = Integer.parseInt(lonDegreeEdit.getText().toString());
            int minutes = Integer.parseInt(lonMinuteEdit.getText().toString());
            float seconds = Float.parseFloat(lonSecondEdit.getText().toString().replace(",", "."));
            // Example: east with 151, 12 and 33.5 gives 151 + 0.2 + 0.0093056 = 151.2093056.
            double lon = degrees + minutes / 60.0 + seconds / 3600.0;
            if (westSide) {
                return lon * -1;
            }
            return Math.abs(lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Hides the soft keyboard of the window that holds the given view; the focus listeners call it
     * when a field loses focus.
     */
    private void hideKeyboard(View view) {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Looks up the list, radar, add button and status views, then starts LoadPlacesTask.
     * refreshList uses these views when the load completes, so they must be bound before the
     * task's result arrives on the UI thread.
     */
    private void bindViews() {
        listContainer = getActivity().findViewById(R.id.list_container);
        loadingBar = getActivity().findViewById(R.id.loading_bar);
        compassImage = getView().findViewById(R.id.compass_image);
        recyclerView = getActivity().findViewById(R.id.recycler_view);
        // The layout manager is attached here, before refreshList sets any adapter on the recycler
        // view.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        radarView = getActivity().findViewById(R.id.radar_view);

        addButton = getActivity().findViewById(R.id.add_button);
        addButton.setOnClickListener(this);

        activeLayout = getActivity().findViewById(R.id.active_layout);
        accuracyText = getActivity().findViewById(R.id.accuracy_text);
        distanceText = getActivity().findViewById(R.id.distance_text);

        LoadPlacesTask loadTask = new LoadPlacesTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pushes placeList to the radar, swaps the loading bar for the list and builds a fresh adapter
     * over placeList on every call instead of updating the previous one. It needs placeList to be
     * non-null.
     */
    private void refreshList() {
        radarView.setRadarModelList(placeList);

        loadingBar.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);

        placeAdapter = new LocationAdapter(getContext(), placeList, this, this, recyclerView);
        recyclerView.setAdapter(placeAdapter);

        // The active layout is only made visible here, as soon as one active place is found; this
        // method never hides it.
        for (final GpsPoint place : placeList) {
            if (place.isActive()) {
                activeLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Builds and shows the add or edit dialog. isEdit chooses the title, the button labels and
     * whether the fields start from the given place or from the last fix; place is null when the
     * add button opens the dialog. Views inside the dialog exist only after show(), so every
     * lookup and listener below runs after it.
     */
    private void showSaveDialog(final boolean isEdit, final GpsPoint place) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(R.layout.dialog_place);
        dialogBuilder.setTitle(getString(isEdit ? R.string.menu_edit_place : R.string.menu_add_place));
        // The positive and neutral buttons get null listeners here and real ones after show(). A
        // click that fails validation then leaves the dialog open, instead of the dialog closing
        // itself.
        dialogBuilder.setPositiveButton(getString(isEdit ? R.string.location_context_menu_edit : R.string.save_button), null);
        dialogBuilder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.setNeutralButton(getString(R.string.save_and_activate_button), null);
        // Clearing the builder is what makes isDialogClosed report true after the dialog goes
        // away, whichever way it was dismissed.
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogBuilder = null;
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // getButton returns the button only after show(). A listener set directly on the button
        // replaces the dialog's own handling, so dismiss is called by hand on success.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding validates and then stores a new place; a parse failure thrown from
                // saveNewPlace shows a toast and keeps the dialog open. Editing writes the fields
                // into the existing place and then closes the dialog.
                if (!isEdit) {
                    if (validateInput()) {
                        try {
                            saveNewPlace(false);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (validateInput()) {
                        updatePlace(place);
                        dialog.dismiss();
                    }
                }
            }
        });
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the positive button but also activates the place. When editing, the
                // active flag is set before updatePlace so its loop clears the other places;
                // afterwards the distance text is recomputed from the last fix.
                if (!isEdit) {
                    if (validateInput()) {
                        try {
                            if (place != null) {
                                place.setActive(true);
                            }

                            // Passes true as saveNewPlace's flag, where the positive button passes
                            // false.
                            saveNewPlace(true);
                            if (lastLocation != null) {
                                updateLocation(lastLocation);
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (validateInput()) {
                        if (place != null) {
                            place.setActive(true);
                        }

                        updatePlace(place);
                        if (lastLocation != null) {
                            updateLocation(lastLocation);
                        }
                        dialog.dismiss();
                    }
                }
            }
        });

        // The decimal and DMS layouts are alternatives for the same point; the spinner below shows
        // one and hides the other.
        final RelativeLayout decimalLayout = dialog.findViewById(R.id.lat_lon_text_layout);
        final RelativeLayout dmsLayout = dialog.findViewById(R.id.dmd_text_layout);

        dialog.findViewById(R.id.color_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });

        // One listener serves both layouts. The id of the long-pressed layout decides what the
        // copy item puts on the clipboard, while sharing always reads the decimal fields.
        View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu contextMenu, final View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The ids 1000 to 1002 only identify the items; each item carries its own click
                // listener below.
                MenuItem copyItem = contextMenu.add(Menu.NONE, 1000, Menu.NONE, view.getContext().getString(R.string.menu_copy_coordinates));
                MenuItem shareItem = contextMenu.add(Menu.NONE, 1001, Menu.NONE, view.getContext().getString(R.string.share_share_coordinates));
                MenuItem mapsItem = contextMenu.add(Menu.NONE, 1002, Menu.NONE, view.getContext().getString(R.string.share_share_google_maps));

                // For theme types above 0, with 1 as the default, the three titles are redrawn in
                // black with a color span.
                if (AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE", 1) > 0) {
                    SpannableString spanString = new SpannableString(view.getContext().getString(R.string.menu_copy_coordinates));
                    spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
                    copyItem.setTitle(spanString);
                    SpannableString spanString2 = new SpannableString(view.getContext().getString(R.string.share_share_coordinates));
                    spanString2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString2.length(), 0);
                    shareItem.setTitle(spanString2);
                    SpannableString spanString3 = new SpannableString(view.getContext().getString(R.string.share_share_google_maps));
                    spanString3.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString3.length(), 0);
                    mapsItem.setTitle(spanString3);
                }
                copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The decimal layout copies the two decimal fields on separate lines.
                        // Otherwise the DMS fields are joined with a degree sign and two kinds of
                        // tick marks, for example 33° 52' 7.7'' followed by the longitude line.
                        // When the clipboard service is unavailable, false is returned and the
                        // click counts as unhandled.
                        if (latDecimalEdit != null && lonDecimalEdit != null) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            if (view.getId() == R.id.lat_lon_text_layout) {
                                clip = ClipData.newPlainText("LatLon", latDecimalEdit.getText() + "\n" + lonDecimalEdit.getText());
                            } else {
                                clip = ClipData.newPlainText("LatLon", latDegreeEdit.getText() + "\u00b0 " + latMinuteEdit.getText() + "\' " + latSecondEdit.getText() + "\'\'" + "\n" + lonDegreeEdit.getText() + "\u00b0 " + lonMinuteEdit.getText() + "\' " + lonSecondEdit.getText() + "\'\'");
                            }
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getActivity(), getActivity().getString(R.string.menu_copy_coordinates_msg), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                        return false;
                    }
                });
                shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Shares the point in the decimal fields. When they do not parse, sharing
                        // falls back to the last fix. With neither available, the click is
                        // reported as unhandled.
                        try {
                            pickedLatLng = new LatLng(Double.parseDouble(latDecimalEdit.getText().toString().replace(",", ".")), Double.parseDouble(lonDecimalEdit.getText().toString().replace(",", ".")));
                        } catch (Exception e) {
                            pickedLatLng = null;
                        }
                        if (pickedLatLng == null) {
                            if (lastLocation == null)
                                return false;
                            pickedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        }
                        // The shared text is latitude and longitude on two lines, written in
                        // Java's default double format with a dot.
                        String shareLatLon = pickedLatLng.latitude + "\n" + pickedLatLng.longitude;
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareLatLon);
                        // A chooser is shown each time, so the user picks the receiving app for
                        // every share.
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                        return true;
                    }
                });
                // Takes the point the same way as the share item, then shares a maps search link
                // whose query is latitude and longitude joined by a comma, for example
                // -33.8688,151.2093.
                mapsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            pickedLatLng = new LatLng(Double.parseDouble(latDecimalEdit.getText().toString().replace(",", ".")), Double.parseDouble(lonDecimalEdit.getText().toString().replace(",", ".")));
                        } catch (Exception e) {
                            pickedLatLng = null;
                        }
                        if (pickedLatLng == null) {
                            if (lastLocation == null)
                                return false;
                            pickedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        }
                        String shareLatLon = "https://www.google.com/maps/search/?api=1" + "&query=" + pickedLatLng.latitude + "," + pickedLatLng.longitude;
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareLatLon);
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                        return true;
                    }
                });
            }
        };

        decimalLayout.setOnCreateContextMenuListener(contextMenuListener);
        dmsLayout.setOnCreateContextMenuListener(contextMenuListener);
        // Position 0 shows the DMS layout and position 1 the decimal layout. The choice is written
        // with commit, a synchronous write, so the next dialog opens in the same notation.
        AppCompatSpinner spinner = dialog.findViewById(R.id.units_spinner);
        FontArrayAdapter adapter = new FontArrayAdapter(getContext(), R.id.item_unit_list, getResources().getStringArray(R.array.coordinates_formats), getResources().getStringArray(R.array.coordinates_formats));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    dmsLayout.setVisibility(View.VISIBLE);
                    decimalLayout.setVisibility(View.GONE);
                    AppPrefs.getPrefs(getContext()).edit().putInt("coordinates_view_type", 0).commit();
                } else {
                    dmsLayout.setVisibility(View.GONE);
                    decimalLayout.setVisibility(View.VISIBLE);
                    AppPrefs.getPrefs(getContext()).edit().putInt("coordinates_view_type", 1).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Restores the notation that the listener above stored, falling back to DMS when nothing
        // was saved.
        if (AppPrefs.getPrefs(getContext()).getInt("coordinates_view_type", 0) == 0) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }

        // The radios are looked up before their listeners are attached, and the DMS fields right
        // after. The decimal fields are bound further down, so the listeners here only use them
        // once the dialog is fully set up.
        latNorthRadio = dialog.findViewById(R.id.north_lat_radio);
        latSouthRadio = dialog.findViewById(R.id.south_lat_radio);

        lonEastRadio = dialog.findViewById(R.id.east_lon_radio);
        lonWestRadio = dialog.findViewById(R.id.west_lon_radio);

        // The two hemisphere radios are kept exclusive by hand: checking one unchecks the other,
        // which also fires the other's listener. Each change recomputes the decimal latitude from
        // the DMS fields. An out-of-range result only shows a toast and leaves the decimal field
        // untouched, and a failed read (-1) clears it. While an editor action fills the DMS fields
        // (its skip flags set), the decimal field is left as typed.
        latNorthRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    latSouthRadio.setChecked(false);
                }
                if (skipLatDegreeUpdate) {
                    return;
                }
                double lat = readLatitude();
                if (lat < -90 || lat > 90) {
                    Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                    return;
                }
                if (lat != -1) {
                    latDecimalEdit.setText(String.format("%.7f", lat));
                } else {
                    latDecimalEdit.setText("");
                }
            }
        });
        latSouthRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    latNorthRadio.setChecked(false);
                }
                if (skipLatDegreeUpdate) {
                    return;
                }
                double lat = readLatitude();
                if (lat < -90 || lat > 90) {
                    Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                    return;
                }
                if (lat != -1) {
                    latDecimalEdit.setText(String.format("%.7f", lat));
                } else {
                    latDecimalEdit.setText("");
                }
            }
        });
        lonEastRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    lonWestRadio.setChecked(false);
                }
                if (skipLonDegreeUpdate) {
                    return;
                }
                double lon = readLongitude();
                if (lon < -180 || lon > 180) {
                    Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                    return;
                }
                if (lon != -1) {
                    lonDecimalEdit.setText(String.format("%.7f", lon));
                } else {
                    lonDecimalEdit.setText("");
                }
            }
        });
        lonWestRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    lonEastRadio.setChecked(false);
                }
                if (skipLonDegreeUpdate) {
                    return;
                }
                double lon = readLongitude();
                if (lon < -180 || lon > 180) {
                    Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                    return;
                }
                if (lon != -1) {
                    lonDecimalEdit.setText(String.format("%.7f", lon));
                } else {
                    lonDecimalEdit.setText("");
                }
            }
        });

        latDegreeEdit = dialog.findViewById(R.id.lat_degree_edit);
        latMinuteEdit = dialog.findViewById(R.id.lat_minute_edit);
        latSecondEdit = dialog.findViewById(R.id.lat_second_edit);

        lonDegreeEdit = dialog.findViewById(R.id.lon_degree_edit);
        lonMinuteEdit = dialog.findViewById(R.id.lon_minute_edit);
        lonSecondEdit = dialog.findViewById(R.id.lon_second_edit);

        // On focus loss each latitude DMS field hides the keyboard and rebuilds the decimal
        // latitude, unless its skip flag is set; in that case it only clears the flag. An
        // out-of-range result shows a toast and leaves the decimal field as it is, and a failed
        // read clears it.
        latDegreeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    try {
                        if (!skipLatDegreeUpdate) {
                            double lat = readLatitude();
                            if (lat < -90 || lat > 90) {
                                Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (lat != -1) {
                                latDecimalEdit.setText(String.format("%.7f", lat));
                            } else {
                                latDecimalEdit.setText("");
                            }
                        } else {
                            skipLatDegreeUpdate = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        latMinuteEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    try {
                        if (!skipLatMinuteUpdate) {
                            double lat = readLatitude();
                            if (lat < -90 || lat > 90) {
                                Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (lat != -1) {
                                latDecimalEdit.setText(String.format("%.7f", lat));
                            } else {
                                latDecimalEdit.setText("");
                            }
                        } else {
                            skipLatMinuteUpdate = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        latSecondEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    try {
                        if (!skipLatSecondUpdate) {
                            double lat = readLatitude();
                            if (lat < -90 || lat > 90) {
                                Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (lat != -1) {
                                latDecimalEdit.setText(String.format("%.7f", lat));
                            } else {
                                latDecimalEdit.setText("");
                            }
                        } else {
                            skipLatSecondUpdate = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The longitude degree field uses skipLonDegreeUpdate, the minute field
        // skipLonMinuteUpdate, and the seconds field skipLonSecondUpdate. Each flag is shared
        // with the same field's text watcher, so whichever callback runs first consumes it.
        lonDegreeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    try {
                        if (!skipLonDegreeUpdate) {
                            double lon = readLongitude();
                            if (lon < -180 || lon > 180) {
                                Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (lon != -1) {
                                lonDecimalEdit.setText(String.format("%.7f", lon));
                            } else {
                                lonDecimalEdit.setText("");
                            }
                        } else {
                            skipLonDegreeUpdate = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        lonMinuteEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    try {
                        if (!skipLonMinuteUpdate) {
                            double lon = readLongitude();
                            if (lon < -180 || lon > 180) {
                                Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (lon != -1) {
                                lonDecimalEdit.setText(String.format("%.7f", lon));
                            } else {
                                lonDecimalEdit.setText("");
                            }
                        } else {
                            skipLonMinuteUpdate = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        lonSecondEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    try {
                        if (!skipLonSecondUpdate) {
                            double lon = readLongitude();
                            if (lon < -180 || lon > 180) {
                                Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (lon != -1) {
                                lonDecimalEdit.setText(String.format("%.7f", lon));
                            } else {
                                lonDecimalEdit.setText("");
                            }
                        } else {
                            skipLonSecondUpdate = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // beforeTextChanged keeps the old text. onTextChanged rewrites the field with the parsed
        // integer, which drops leading zeros ("07" becomes "7"), or restores the old text when the
        // value exceeds 90, for example typing 1 after 9. The setText inside re-enters this
        // watcher, so updatingText is raised first to skip the nested pass, and the cursor is put
        // back at the end of the text.
        latDegreeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = latDegreeEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            int degree = Integer.parseInt(text);
                            {
                                updatingText = true;
                                if (degree <= 90) {
                                    latDegreeEdit.setText(degree + "");
                                } else {
                                    latDegreeEdit.setText(previousText);
                                }
                                latDegreeEdit.setSelection(latDegreeEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Cleared on every pass, nested ones included, so a raised flag covers only one
                // change.
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the decimal latitude from all DMS fields after each change. Example:
                // north with 33, 52 and 7.7 writes 33.8688056. When the skip flag is set, the
                // rebuild is skipped once and the flag cleared.
                if (!skipLatDegreeUpdate) {
                    double lat = readLatitude();
                    if (lat < -90 || lat > 90) {
                        Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (lat != -1) {
                        latDecimalEdit.setText(String.format("%.7f", lat));
                    } else {
                        latDecimalEdit.setText("");
                    }
                } else {
                    skipLatDegreeUpdate = false;
                }
            }
        });

        // Same as the degree watcher with an upper bound of 59: typing a value of 60 or more
        // restores the previous minutes.
        latMinuteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = latMinuteEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            int minute = Integer.parseInt(text);
                            {
                                updatingText = true;
                                if (minute <= 59) {
                                    latMinuteEdit.setText(minute + "");
                                } else {
                                    latMinuteEdit.setText(previousText);
                                }
                                latMinuteEdit.setSelection(latMinuteEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!skipLatMinuteUpdate) {
                    double lat = readLatitude();
                    if (lat < -90 || lat > 90) {
                        Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (lat != -1) {
                        latDecimalEdit.setText(String.format("%.7f", lat));
                    } else {
                        latDecimalEdit.setText("");
                    }
                } else {
                    skipLatMinuteUpdate = false;
                }
            }
        });

        // Longitude degrees follow the same rules, with an upper bound of 180.
        lonDegreeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = lonDegreeEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            int degree = Integer.parseInt(text);
                            {
                                updatingText = true;
                                if (degree <= 180) {
                                    lonDegreeEdit.setText(degree + "");
                                } else {
                                    lonDegreeEdit.setText(previousText);
                                }
                                lonDegreeEdit.setSelection(lonDegreeEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!skipLonDegreeUpdate) {
                    double lon = readLongitude();
                    if (lon < -180 || lon > 180) {
                        Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (lon != -1) {
                        lonDecimalEdit.setText(String.format("%.7f", lon));
                    } else {
                        lonDecimalEdit.setText("");
                    }
                } else {
                    skipLonDegreeUpdate = false;
                }
            }
        });

        // Longitude minutes follow the latitude minute rules, allowing 0 to 59.
        lonMinuteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = lonMinuteEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            int minute = Integer.parseInt(text);
                            {
                                updatingText = true;
                                if (minute <= 59) {
                                    lonMinuteEdit.setText(minute + "");
                                } else {
                                    lonMinuteEdit.setText(previousText);
                                }
                                lonMinuteEdit.setSelection(lonMinuteEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!skipLonMinuteUpdate) {
                    double lon = readLongitude();
                    if (lon < -180 || lon > 180) {
                        Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (lon != -1) {
                        lonDecimalEdit.setText(String.format("%.7f", lon));
                    } else {
                        lonDecimalEdit.setText("");
                    }
                } else {
                    skipLonMinuteUpdate = false;
                }
            }
        });

        // Seconds must parse, with a comma read as a dot, and stay below 60, or the previous text
        // comes back. When a separator sits after the first character, the part from it to the end
        // may be at most three characters, so two decimals: "12.34" is kept, "12.345" restores the
        // previous text. A comma is looked for before a dot. Text that fails to parse is left as
        // typed.
        latSecondEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = latSecondEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            float second = Float.parseFloat(text.replace(",", "."));
                            {
                                updatingText = true;
                                if (second < 60) {
                                    int indexOfComma = text.indexOf(",");
                                    if (indexOfComma == -1 || indexOfComma == 0) {
                                        int indexOfDot = text.indexOf(".");
                                        if (indexOfDot == -1 || indexOfDot == 0) {
                                            latSecondEdit.setText(text);
                                        } else {
                                            try {
                                                String lastPart = text.substring(indexOfDot, text.length());
                                                if (lastPart.length() <= 3) {
                                                    latSecondEdit.setText(text);
                                                } else {
                                                    latSecondEdit.setText(previousText);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                latSecondEdit.setText(text);
                                            }
                                        }
                                    } else {
                                        try {
                                            String lastPart = text.substring(indexOfComma, text.length());
                                            if (lastPart.length() <= 3) {
                                                latSecondEdit.setText(text);
                                            } else {
                                                latSecondEdit.setText(previousText);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            latSecondEdit.setText(text);
                                        }
                                    }
                                } else {
                                    latSecondEdit.setText(previousText);
                                }
                                latSecondEdit.setSelection(latSecondEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // As in the other DMS watchers, the decimal latitude is rebuilt from all fields
                // unless this field's skip flag is set, which is then cleared.
                if (!skipLatSecondUpdate) {
                    double lat = readLatitude();
                    if (lat < -90 || lat > 90) {
                        Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (lat != -1) {
                        latDecimalEdit.setText(String.format("%.7f", lat));
                    } else {
                        latDecimalEdit.setText("");
                    }
                } else {
                    skipLatSecondUpdate = false;
                }
            }
        });

        // Applies the rules of the latitude seconds watcher to the longitude seconds field, and
        // rebuilds the decimal longitude afterwards.
        lonSecondEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = lonSecondEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            float second = Float.parseFloat(text.replace(",", "."));
                            {
                                updatingText = true;
                                if (second < 60) {
                                    int indexOfComma = text.indexOf(",");
                                    if (indexOfComma == -1 || indexOfComma == 0) {
                                        int indexOfDot = text.indexOf(".");
                                        if (indexOfDot == -1 || indexOfDot == 0) {
                                            lonSecondEdit.setText(text);
                                        } else {
                                            try {
                                                String lastPart = text.substring(indexOfDot, text.length());
                                                if (lastPart.length() <= 3) {
                                                    lonSecondEdit.setText(text);
                                                } else {
                                                    lonSecondEdit.setText(previousText);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                lonSecondEdit.setText(text);
                                            }
                                        }
                                    } else {
                                        try {
                                            String lastPart = text.substring(indexOfComma, text.length());
                                            if (lastPart.length() <= 3) {
                                                lonSecondEdit.setText(text);
                                            } else {
                                                lonSecondEdit.setText(previousText);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            lonSecondEdit.setText(text);
                                        }
                                    }
                                } else {
                                    lonSecondEdit.setText(previousText);
                                }
                                lonSecondEdit.setSelection(lonSecondEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!skipLonSecondUpdate) {
                    double lon = readLongitude();
                    if (lon < -180 || lon > 180) {
                        Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (lon != -1) {
                        lonDecimalEdit.setText(String.format("%.7f", lon));
                    } else {
                        lonDecimalEdit.setText("");
                    }
                } else {
                    skipLonSecondUpdate = false;
                }
            }
        });

        colorCircle = dialog.findViewById(R.id.color_circle);
        final Button picker = dialog.findViewById(R.id.color_edit);
        // Screen positions are known only after layout, so the color circle's margin is adjusted
        // in a global layout callback.
        ViewTreeObserver observer = picker.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the margin is shifted once per
                // dialog.
                picker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] locationArray = new int[2];
                picker.getLocationOnScreen(locationArray);
                int pickerX = locationArray[0];

                locationArray = new int[2];
                colorCircle.getLocationOnScreen(locationArray);
                int circleX = locationArray[0];

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorCircle.getLayoutParams();
                // The right margin grows by the circle's horizontal offset from the color button.
                // Example: a circle at x = 300 and a button at x = 260 add 40 px.
                params.rightMargin += (circleX - pickerX);
                colorCircle.setLayoutParams(params);
            }
        });

        final TextView latInputText = dialog.findViewById(R.id.lat_input_text);
        final TextView lonInputText = dialog.findViewById(R.id.lon_input_text);

        latDecimalEdit = dialog.findViewById(R.id.input_lat);
        lonDecimalEdit = dialog.findViewById(R.id.input_lon);

        // In add mode the fields start from the activity's last fix when one exists; otherwise
        // they start empty.
        if (!isEdit && getActivity() != null && ((MainActivity) getActivity()).getLastLocation() != null) {
            Location location = ((MainActivity) getActivity()).getLastLocation();
            latDecimalEdit.setText(String.format("%.7f", location.getLatitude()));
            lonDecimalEdit.setText(String.format("%.7f", location.getLongitude()));

            formatCoordinates(location.getLatitude(), location.getLongitude());
            latInputText.setText(getString(R.string.place_latitude));
            lonInputText.setText(getString(R.string.place_longitude));

            // The hemisphere radio is set before the three fields, and the DMS listeners recompute
            // the decimal value as each of these writes lands.
            String[] result = toLatitudeParts(location.getLatitude());
            (result[0].equals("N") ? latNorthRadio : latSouthRadio).setChecked(true);
            latDegreeEdit.setText(result[1]);
            latMinuteEdit.setText(result[2]);
            latSecondEdit.setText(result[3]);

            result = toLongitudeParts(location.getLongitude());
            (result[0].equals("E") ? lonEastRadio : lonWestRadio).setChecked(true);
            lonDegreeEdit.setText(result[1]);
            lonMinuteEdit.setText(result[2]);
            lonSecondEdit.setText(result[3]);
        }

        // A new place shows the current date and time as a hint, in the same medium format that
        // saveNewPlace uses for an empty name.
        nameEdit = dialog.findViewById(R.id.input_name);
        if (!isEdit) {
            Date date = new Date();
            String nameHint = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
            nameEdit.setHint(nameHint);
        }
        // Names are limited to 80 characters.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // Keeps the decimal latitude within -90 to 90 inclusive by restoring the previous text
        // when a larger value is typed, for example 91 after 9. Text that Double.parseDouble
        // rejects, such as a lone minus sign or a comma decimal, is left as typed. The nested
        // setText pass is skipped through updatingText, as in the DMS watchers.
        latDecimalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = latDecimalEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            double latInput = Double.parseDouble(text);
                            {
                                updatingText = true;
                                if (latInput <= 90 && latInput >= -90) {
                                    latDecimalEdit.setText(text);
                                } else {
                                    latDecimalEdit.setText(previousText);
                                }
                                latDecimalEdit.setSelection(latDecimalEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same guard for the decimal longitude, with the range -180 to 180 inclusive.
        lonDecimalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updatingText) {
                    String text = lonDecimalEdit.getText().toString();
                    if (!text.equals("")) {
                        try {
                            double lonInput = Double.parseDouble(text);
                            {
                                updatingText = true;
                                if (lonInput <= 180 && lonInput >= -180) {
                                    lonDecimalEdit.setText(text);
                                } else {
                                    lonDecimalEdit.setText(previousText);
                                }
                                lonDecimalEdit.setSelection(lonDecimalEdit.getText().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // On focus loss, a decimal latitude strictly between -90 and 90 is split into DMS parts,
        // which are written to the radios and fields. Those writes fire the DMS watchers and
        // focus-free listeners, which rebuild this field from the rounded parts. Text outside the
        // range, or with other characters, leaves the DMS side unchanged.
        latDecimalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    String latText = latDecimalEdit.getText().toString().replace(",", ".");
                    try {
                        // After commas become dots, the pattern admits only digits, minus signs
                        // and dots; other text is skipped without a toast.
                        if (!latText.isEmpty() && latText.matches("[-0-9.]*")) {
                            double lat = Double.parseDouble(latText);
                            if (lat > -90 && lat < 90) {
                                formatCoordinates(lat, lat);
                                latInputText.setText(getString(R.string.place_latitude));
                                String[] result = toLatitudeParts(lat);
                                (result[0].equals("N") ? latNorthRadio : latSouthRadio).setChecked(true);
                                latDegreeEdit.setText(result[1]);
                                latMinuteEdit.setText(result[2]);
                                latSecondEdit.setText(result[3]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        lonDecimalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    String lonText = lonDecimalEdit.getText().toString().replace(",", ".");
                    try {
                        if (!lonText.isEmpty() && lonText.matches("[-0-9.]*")) {
                            double lon = Double.parseDouble(lonText);
                            if (lon > -180 && lon < 180) {
                                formatCoordinates(lon, lon);
                                lonInputText.setText(getString(R.string.place_longitude));
                                String[] result = toLongitudeParts(lon);
                                (result[0].equals("E") ? lonEastRadio : lonWestRadio).setChecked(true);
                                lonDegreeEdit.setText(result[1]);
                                lonMinuteEdit.setText(result[2]);
                                lonSecondEdit.setText(result[3]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        latDecimalEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                try {
                    String latText = latDecimalEdit.getText().toString().replace(",", ".");
                    if (!latText.isEmpty() && latText.matches("[-0-9.]*")) {
                        double lat = Double.parseDouble(latText);
                        if (lat > -90 && lat < 90) {
                            // The skip flags make the radio listeners, and the next DMS watcher or
                            // focus callback, leave the decimal field alone. The typed value is
                            // then not replaced by one rebuilt from DMS with seconds rounded to
                            // 0.1. Example: 12.3456789 fills 12, 20, 44.4, which would read back
                            // as 12.3456667. Each flag is cleared by the first watcher or focus
                            // callback that reads it.
                            skipLatDegreeUpdate = true;
                            skipLatMinuteUpdate = true;
                            skipLatSecondUpdate = true;
                            formatCoordinates(lat, lat);
                            latInputText.setText(getString(R.string.place_latitude));
                            String[] result = toLatitudeParts(lat);
                            (result[0].equals("N") ? latNorthRadio : latSouthRadio).setChecked(true);
                            // onTextChanged clears updatingText on each pass, so it is raised
                            // again before every field. With it set, the DMS watchers skip their
                            // range rewrite of these generated values.
                            updatingText = true;
                            latDegreeEdit.setText(result[1]);
                            updatingText = true;
                            latMinuteEdit.setText(result[2]);
                            updatingText = true;
                            latSecondEdit.setText(result[3]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the editor action to the field's default handling.
                return false;
            }
        });

        // Same as the latitude editor action, using the longitude skip flags, the E/W radios and
        // the open range -180 to 180.
        lonDecimalEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                try {
                    String lonText = lonDecimalEdit.getText().toString().replace(",", ".");
                    if (!lonText.isEmpty() && lonText.matches("[-0-9.]*")) {
                        double lon = Double.parseDouble(lonText);
                        if (lon > -180 && lon < 180) {
                            skipLonDegreeUpdate = true;
                            skipLonMinuteUpdate = true;
                            skipLonSecondUpdate = true;
                            formatCoordinates(lon, lon);
                            lonInputText.setText(getString(R.string.place_longitude));
                            String[] result = toLongitudeParts(lon);
                            (result[0].equals("E") ? lonEastRadio : lonWestRadio).setChecked(true);
                            updatingText = true;
                            lonDegreeEdit.setText(result[1]);
                            updatingText = true;
                            lonMinuteEdit.setText(result[2]);
                            updatingText = true;
                            lonSecondEdit.setText(result[3]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Opens the map picker, telling it through lat_format whether the decimal layout (1) or
        // the DMS layout (0) is showing.
        RelativeLayout pickerLayout = dialog.findViewById(R.id.picker_from_map);
        pickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mapIntent = new Intent(getActivity(), PlacePickerActivity.class);
                mapIntent.putExtra("lat_format", decimalLayout.getVisibility() == View.VISIBLE ? 1 : 0);
                startActivityForResult(mapIntent, requestCode);
            }
        });

        // A new place starts with the default color. Editing fills every field from the stored
        // place and keeps its color.
        if (!isEdit) {
            circleColor = getResources().getColor(R.color.defaultPlaceColor);
        } else {
            nameEdit.setText(place.getName());
            latDecimalEdit.setText(String.format("%.7f", place.getLatLng().latitude));
            lonDecimalEdit.setText(String.format("%.7f", place.getLatLng().longitude));

            String[] coordinates = formatCoordinates(place.getLatLng().latitude, place.getLatLng().longitude);
            String latDmd = coordinates[0];
            String lonDmd = coordinates[1];
            // Each label shows its string resource followed by the point in formatCoordinates
            // notation in brackets, for example [ 33°52'7"S ].
            latInputText.setText(getString(R.string.place_latitude) + " [ " + latDmd + " ]");
            lonInputText.setText(getString(R.string.place_longitude) + " [ " + lonDmd + " ]");

            String[] result = toLatitudeParts(place.getLatLng().latitude);
            (result[0].equals("N") ? latNorthRadio : latSouthRadio).setChecked(true);
            latDegreeEdit.setText(result[1]);
            latMinuteEdit.setText(result[2]);
            latSecondEdit.setText(result[3]);

            result = toLongitudeParts(place.getLatLng().longitude);
            (result[0].equals("E") ? lonEastRadio : lonWestRadio).setChecked(true);
            lonDegreeEdit.setText(result[1]);
            lonMinuteEdit.setText(result[2]);
            lonSecondEdit.setText(result[3]);
            // The DMS watchers rebuilt the decimal fields from seconds rounded to 0.1, so they
            // take the stored position again.
            latDecimalEdit.setText(String.format("%.7f", place.getLatLng().latitude));
            lonDecimalEdit.setText(String.format("%.7f", place.getLatLng().longitude));

            circleColor = place.getColor();
        }
        // Both the circle and the color row open the color picker.
        colorCircle.setCircleColor(circleColor);
        colorCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
    }

    /**
     * Shows a non-cancelable picker whose only button is select. The picker is seeded with
     * circleColor, which also appears as the old center color for comparison. The SV bar is looked
     * up after show() and kept in colorSvBar, and the select button copies the chosen color from
     * it into circleColor and the dialog circle.
     */
    private void showColorPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_custom_color1);
        builder.setPositiveButton(getString(R.string.select_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                circleColor = colorSvBar.getColor();
                if (colorCircle != null) {
                    colorCircle.setCircleColor(circleColor);
                }
                dialogInterface.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        ColorPicker colorPicker = dialog.findViewById(R.id.picker);
        colorPicker.setShowOldCenterColor(true);
        colorPicker.setOldCenterColor(circleColor);
        colorPicker.setColor(circleColor);

        colorSvBar = dialog.findViewById(R.id.svbar);
        colorPicker.addSVBar(colorSvBar);
    }

    /**
     * The checks run in order, and the first failure shows its toast and returns false. All six
     * DMS fields must be filled, both decimal fields filled, each decimal field made only of
     * digits, minus signs and dots once commas become dots, both must parse, and both must lie
     * inside the range.
     */
    private boolean validateInput() {
        if (latDegreeEdit.getText().toString().isEmpty() || latMinuteEdit.getText().toString().isEmpty() || latSecondEdit.getText().toString().isEmpty() || lonDegreeEdit.getText().toString().isEmpty() || lonMinuteEdit.getText().toString().isEmpty() || lonSecondEdit.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.fill_all_fields_msg), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (latDecimalEdit.getText().toString().replace(",", ".").isEmpty() || lonDecimalEdit.getText().toString().replace(",", ".").isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.fill_all_fields_msg), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The pattern also lets through text such as 1-2; it fails to parse below and gets the
        // invalid-coordinates toast.
        if (!latDecimalEdit.getText().toString().replace(",", ".").matches("[-0-9.]*")) {
            Toast.makeText(getContext(), getString(R.string.place_invalid_latitude), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!lonDecimalEdit.getText().toString().replace(",", ".").matches("[-0-9.]*")) {
            Toast.makeText(getContext(), getString(R.string.place_invalid_longitude), Toast.LENGTH_SHORT).show();
            return false;
        }

        double lat;
        double lon;

        try {
            lat = Double.parseDouble(latDecimalEdit.getText().toString().replace(",", "."));
            lon = Double.parseDouble(lonDecimalEdit.getText().toString().replace(",", "."));
        } catch (Exception ex) {
            Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The bounds are exclusive here. For example, 90 passes the decimal watcher, which allows
        // it, but is rejected at this point.
        if (lat <= -90 || lat >= 90 || lon <= -180 || lon >= 180) {
            Toast.makeText(getContext(), getString(R.string.place_invalid_coordinates), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Builds a GpsPoint from the name, the decimal fields and circleColor, appends it to the
     * adapter's items and stores it on a background task. Double.parseDouble throws
     * NumberFormatException on text that does not parse; the dialog buttons catch it and show a
     * toast.
     */
    private void saveNewPlace(boolean enabled) {
        String name = nameEdit.getText().toString();
        if (name.isEmpty()) {
            Date date = new Date();
            name = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
        }

        String lat = latDecimalEdit.getText().toString().replaceAll(",", ".");
        String lon = lonDecimalEdit.getText().toString().replaceAll(",", ".");

        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);

        // The first place added to an empty list gets true for the flag, whichever button was
        // pressed.
        if (placeAdapter.getItems().isEmpty()) {
            enabled = true;
        }

        GpsPoint place = new GpsPoint(0, name, new LatLng(latitude, longitude), circleColor, true, enabled);
        placeAdapter.getItems().add(place);

        // When the new place is active, every other item loses its active flag in memory, and
        // AddPlaceTask then writes the flags.
        if (place.isActive()) {
            for (GpsPoint savedPlace : (List<GpsPoint>) placeAdapter.getItems()) {
                if (savedPlace != place) {
                    savedPlace.setActive(false);
                }
            }
        }

        AddPlaceTask addTask = new AddPlaceTask();
        addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, place);

        // placeList now refers to the adapter's list, and refreshList rebuilds the adapter and the
        // radar from it.
        placeList = placeAdapter.getItems();
        refreshList();
    }

    /**
     * Distance in meters from the platform's distanceBetween, which writes it to the first element
     * of the result array.
     */
    private float distanceMeters(LatLng from, LatLng to) {
        float[] dist = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, dist);
        return dist[0];
    }

    /**
     * Turns each value into degrees, minutes and whole seconds with a hemisphere letter.
     * Location.convert gives D:M:S with fractional seconds; the first two colons become ° and ',
     * and the fraction is cut at the first comma, or else at the first dot. Example: -33.8688
     * gives 33:52:7.68, then 33°52'7.68, then 33°52'7, then 33°52'7"S.
     */
    private String[] formatCoordinates(double lat, double lon) {
        String latDmd = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS);
        String lonDmd = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS);

        latDmd = latDmd.replaceFirst(":", "°").replaceFirst(":", "'");
        // When the seconds have no fraction, indexOf returns -1, substring throws, the empty catch
        // swallows it, and the string is kept whole.
        try {
            if (latDmd.contains(",")) {
                latDmd = latDmd.substring(0, latDmd.indexOf(','));
            } else {
                latDmd = latDmd.substring(0, latDmd.indexOf('.'));
            }
        } catch (Exception e) {
        }
        lonDmd = lonDmd.replaceFirst(":", "°").replaceFirst(":", "'");
        try {
            if (lonDmd.contains(",")) {
                lonDmd = lonDmd.substring(0, lonDmd.indexOf(','));
            } else {
                lonDmd = lonDmd.substring(0, lonDmd.indexOf('.'));
            }
        } catch (Exception e) {
        }

        latDmd += "\"";
        lonDmd += "\"";
        // The hemisphere letters follow the sign, the same rule as toLatitudeParts.
        String latSide = lat >= 0 ? "N" : "S";
        String lonSide = lon >= 0 ? "E" : "W";
        latDmd += latSide;
        lonDmd += lonSide;

        return new String[]{latDmd, lonDmd};
    }

    /**
     * Writes the dialog's name, decimal coordinates and color into the existing place. When the
     * place is active, every other place in placeList loses its active flag. The place is then
     * saved on a background task and the adapter refreshed. Unlike saveNewPlace, an empty name is
     * stored as is.
     */
    public void updatePlace(GpsPoint place) {
        String name = nameEdit.getText().toString();
        String lat = latDecimalEdit.getText().toString().replaceAll(",", ".");
        String lon = lonDecimalEdit.getText().toString().replaceAll(",", ".");
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);

        place.setName(name);
        place.setLatLng(new LatLng(latitude, longitude));
        place.setColor(circleColor);

        if (place.isActive()) {
            for (GpsPoint savedPlace : placeList) {
                if (savedPlace != place) {
                    savedPlace.setActive(false);
                }
            }
        }

        SavePlaceTask saveTask = new SavePlaceTask();
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, place);

        placeAdapter.refreshItems();
    }

    /**
     * Asks for confirmation before deleting. Only the yes button starts DeletePlaceTask, which
     * removes the place from the lists once the database row is gone.
     */
    @Override
    public void confirmDelete(final GpsPoint place) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.location_context_menu_delete));
        builder.setMessage(getString(R.string.delete_item_message) + " '" + place.getName() + "'?");
        builder.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DeletePlaceTask deleteTask = new DeletePlaceTask();
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, place);
                dialogInterface.dismiss();
            }
        }).setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Flips the enabled flag, saves the place in the background and redraws the list.
     */
    @Override
    public void onPlaceToggled(GpsPoint place) {
        place.setEnabled(!place.isEnabled());

        SavePlaceTask saveTask = new SavePlaceTask();
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, place);

        placeAdapter.notifyDataSetChanged();
    }

    /**
     * Works from the active flag the place already carries. If it is active, the others are
     * cleared in memory; SavePlaceTask writes the place and the flags, and the distance text is
     * refreshed from the last fix.
     */
    @Override
    public void activatePlace(GpsPoint place) {
        if (place.isActive()) {
            for (GpsPoint savedPlace : placeList) {
                if (savedPlace != place) {
                    savedPlace.setActive(false);
                }
            }
        }

        SavePlaceTask saveTask = new SavePlaceTask();
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, place);

        if (lastLocation != null)
            updateLocation(lastLocation);

        placeAdapter.notifyDataSetChanged();
    }

    /**
     * radarView is null until bindViews has run.
     */
    @Override
    public void refreshRadar() {
        if (radarView != null) {
            radarView.refresh();
        }
    }

    /**
     * bindViews runs here because it needs both the activity's views and getView(), which exist
     * once onCreateView has returned.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindViews();
    }

    /**
     * Only the add button is registered with this listener; it opens the dialog in add mode with
     * no place.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_button) {
            showSaveDialog(false, null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coordinate_list, container, false);
    }

    /**
     * Reads all places off the UI thread. onPostExecute runs on the UI thread and ignores the
     * result when it is null or the fragment is no longer added; in that case placeList stays null
     * and the loading bar stays visible.
     */
    private class LoadPlacesTask extends AsyncTask<Void, Void, List> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List doInBackground(Void... voids) {
            LocationDatabase locationDatabase = new LocationDatabase(getContext());
            return locationDatabase.getAllLocations();
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);
            if (result != null && isAdded()) {
                placeList = result;
                refreshList();
            }
        }
    }

    /**
     * Inserts the place. When it is active, it also writes the active flags of placeList, which
     * the caller has already updated in memory.
     */
    private class AddPlaceTask extends AsyncTask<GpsPoint, Void, Void> {
        @Override
        protected Void doInBackground(GpsPoint... places) {
            LocationDatabase db = new LocationDatabase(getContext());
            db.insertLocation(places[0]);

            if (places[0].isActive()) {
                LocationDatabase wrapper = new LocationDatabase(getContext());
                wrapper.updateTargetFlags(placeList);
            }
            return null;
        }
    }

    /**
     * Deletes the row in the background and returns the place, so onPostExecute knows which item
     * to remove. On the UI thread it then removes the place from the adapter and placeList, gives
     * the radar the remaining items, and sets the distance to a dash when no active place is left.
     */
    private class DeletePlaceTask extends AsyncTask<GpsPoint, Void, GpsPoint> {
        @Override
        protected GpsPoint doInBackground(GpsPoint... places) {
            LocationDatabase db = new LocationDatabase(getContext());
            db.deleteLocation(places[0]);
            return places[0];
        }

        @Override
        protected void onPostExecute(GpsPoint place) {
            super.onPostExecute(place);
            if (place != null && isAdded()) {
                placeAdapter.removeItem(place);
                placeList.remove(place);
                radarView.setRadarModelList(placeAdapter.getItems());

                boolean activePlaceExist = false;
                for (final GpsPoint savedPlace : (List<GpsPoint>) placeAdapter.getItems()) {
                    if (savedPlace.isActive()) {
                        activePlaceExist = true;
                    }
                }
                if (!activePlaceExist) {
                    distanceText.setText("-");
                }
            }
        }
    }

    /**
     * Updates the stored place. When it is active, it also writes the active flags of every place
     * in placeList, so clearing them on the others is persisted together.
     */
    private class SavePlaceTask extends AsyncTask<GpsPoint, Void, Void> {

        @Override
        protected Void doInBackground(GpsPoint... places) {
            LocationDatabase db = new LocationDatabase(getContext());
            db.updateLocation(places[0]);

            if (places[0].isActive()) {
                LocationDatabase wrapper = new LocationDatabase(getContext());
                wrapper.updateTargetFlags(placeList);
            }
            return null;
        }
    }

    /**
     * True before any save dialog has been shown and after one is dismissed; the color picker
     * dialog does not affect it.
     */
    @Override
    public boolean isDialogClosed() {
        return dialogBuilder == null;
    }

    /**
     * Null until the first save dialog has been shown.
     */
    @Override
    public EditText getNameEdit() {
        return nameEdit;
    }

    @Override
    public LocationAdapter getListAdapter() {
        return placeAdapter;
    }

    @Override
    public RadarView getRadarView() {
        return radarView;
    }

    /**
     * Opens the save dialog in edit mode, filled from the given place.
     */
    @Override
    public void onEditPlace(GpsPoint place) {
        showSaveDialog(true, place);
    }

    /**
     * Rotates the compass image from the previous azimuth to the new one about its center. The 1
     * ms duration makes the turn effectively instant, and fillAfter keeps the image at the end
     * angle. Storing the angle lets the next call start from it, and the radar gets the same
     * azimuth.
     */
    @Override
    public void onCompassRotate(float azimuth) {
        Animation compassAnim = new RotateAnimation(compassAngle, azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        compassAnim.setDuration(1);
        compassAnim.setFillAfter(true);

        compassImage.startAnimation(compassAnim);
        radarView.setRotationAngle(azimuth);

        compassAngle = azimuth;
    }

    /**
     * Fills both notations from a picked point, which the share items then take from the fields.
     * It writes to the dialog's fields, so showSaveDialog must have run first.
     */
    @Override
    public void onMapPicked(LatLng latLng) {
        pickedLatLng = latLng;
        latDecimalEdit.setText(String.format("%.7f", latLng.latitude));
        lonDecimalEdit.setText(String.format("%.7f", latLng.longitude));

        String[] result = toLatitudeParts(latLng.latitude);
        (result[0].equals("N") ? latNorthRadio : latSouthRadio).setChecked(true);
        latDegreeEdit.setText(result[1]);
        latMinuteEdit.setText(result[2]);
        latSecondEdit.setText(result[3]);

        result = toLongitudeParts(latLng.longitude);
        (result[0].equals("E") ? lonEastRadio : lonWestRadio).setChecked(true);
        lonDegreeEdit.setText(result[1]);
        lonMinuteEdit.setText(result[2]);
        lonSecondEdit.setText(result[3]);
    }

    /**
     * Keeps the fix for the share items and the activation paths, shows its accuracy, and shows
     * the distance to the active place. If several places are active, the last one in the list
     * sets the text. A dash is shown when none is active or the places have not loaded yet.
     */
    @Override
    public void updateLocation(Location location) {
        lastLocation = location;
        CharSequence formattedDistance = UnitFormatter.getInstance(getContext()).formatDistance(location.getAccuracy());
        accuracyText.setText(formattedDistance);

        boolean activePlaceExist = false;
        if (placeList != null) {
            for (final GpsPoint savedPlace : placeList) {
                if (savedPlace.isActive()) {
                    LatLng curLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    distanceText.setText(UnitFormatter.getInstance(getContext()).formatDistanceWithUnits(distanceMeters(curLatLng, savedPlace.getLatLng())));
                    activePlaceExist = true;
                }
            }
        }
        if (!activePlaceExist) {
            distanceText.setText("-");
        }
    }
}
