/*
 * Lets the user keep a list of saved GPS points: LoadPointsTask reads them from LocationDatabase
 * in the background, then refreshPoints shows them in a RecyclerView through LocationAdapter and
 * on a RadarView. An OptionsDialog adds or edits a point and holds its position twice, as decimal
 * text in latInput and lonInput and as degree, minute and second fields with hemisphere spinners.
 * Text watchers, focus listeners and editor actions copy each form into the other, guarded by the
 * shared updatingText, previousText and six skip flags. Changes go to the in-memory list first and
 * are then written by AsyncTasks, and updateLocation shows the distance to the primary point.
 */
package app.gpsdata.ui;

import app.ui.LocationAdapter;

import dewPointC.OptionsDialog;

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
import android.view.ContextThemeWrapper;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import timeToFirstFix.GpsPoint;

import lastSpeedTime.BaseFragment;
import lastSpeedTime.PlaceCallbacks;

import app.db.LocationDatabase;
import app.display.UnitFormatter;
import app.display.ViewStyler;
import app.ui.FontArrayAdapter;

import prefs.AppPrefs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PointEditorFragment extends BaseFragment implements View.OnClickListener, PlaceCallbacks {

    /**
     * Request code given to startActivityForResult when the designate-point layout opens
     * PlacePickerActivity.
     */
    private final int requestCode = 1001;
    private CircleView colorCircle;
    /**
     * Color of the point in the open dialog. It starts as blueA400 for a new point or as the
     * point's own color when editing, the color picker replaces it, and savePoint and updatePoint
     * store it.
     */
    private int color;
    private EditText latInput, lonInput;
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;
    private LinearLayout currentPointLayout;
    private TextView distanceText, accuracyText;
    private ResizeableImageView compassImage;
    private RecyclerView pointsList;
    private FloatingActionButton addButton;
    private LocationAdapter pointAdapter;
    private SVBar colorBar;
    private EditText nameInput;
    private RadarView radarView;
    /**
     * Last compass angle, used as the start angle of the next RotateAnimation so the image turns
     * on from where it stopped.
     */
    private float rotation;
    /**
     * Set just before a text watcher rewrites its own field with setText, so the nested
     * onTextChanged that setText fires skips the range check. Each onTextChanged clears it at its
     * end, and one flag is shared by every watched field.
     */
    private boolean updatingText;
    /**
     * Field text saved in beforeTextChanged and put back when new text is out of range. All
     * watchers share it, so it holds the text of whichever field changed last.
     */
    private String previousText;
    /**
     * The add or edit dialog now open, or the last one shown. isDialogClosed reads it, and
     * onMapPicked looks up the fields in it again.
     */
    private OptionsDialog dialog;
    /**
     * Position used by the share and map menu items. It is set by onMapPicked, or taken once
     * from lastLocation when a menu item first needs it.
     */
    private LatLng pickedLatLng;
    /**
     * Latest fix passed to updateLocation. It is used again to refresh the distance after the
     * primary point changes, and as the fallback position for the share and map menu items.
     */
    private Location lastLocation;
    /**
     * Points loaded by LoadPointsTask, null until that task delivers. After savePoint it refers to
     * the adapter's own list.
     */
    private List<GpsPoint> points;
    /**
     * Degree, minute and second fields of the DMS form; they are looked up in each new dialog by
     * showPointDialog.
     */
    private EditText latDegInput, latMinInput, latSecInput, lonDegInput, lonMinInput, lonSecInput;
    private AppCompatSpinner latHemisphere, lonHemisphere;
    /**
     * Set by the decimal fields' editor actions before they fill the DMS fields. The next
     * afterTextChanged or focus loss of that DMS field then skips rebuilding the decimal text and
     * clears the flag, so only one event per field is skipped.
     */
    private boolean skipLatDegEvent, skipLatMinEvent, skipLatSecEvent, skipLonDegEvent, skipLonMinEvent, skipLonSecEvent;

    public PointEditorFragment() {
    }

    /**
     * Splits a latitude into {hemisphere, degrees, minutes, seconds}, all as text. Example:
     * 52.2297 is 188026.92 s, rounded to tenths as 188026.9, giving 52 degrees and 826 s left, so
     * 13 minutes and 46.9 s. The result is N, 52, 13, 46.9. Integer division truncates toward
     * zero, so -33.8688 gives S, 33, 52, 7.7. The hemisphere follows the sign of the value. The
     * seconds use the default locale and may carry a decimal comma.
     */
    private String[] toLatDms(double lat) {
        // Multiplying by 36000 and dividing the rounded result by 10 gives seconds rounded to a
        // tenth. The (int) cast below then drops that tenth to get whole seconds.
        double totalSeconds = Math.round(lat * 36000.0) / 10.0;
        int seconds = (int) totalSeconds;
        int deg = seconds / 3600;
        // Java's % keeps the sign of the dividend, so the remainder is made positive before the
        // minutes are taken; the degrees keep their sign until the return.
        int min = Math.abs(seconds % 3600) / 60;
        String latHemisphere;
        if (lat >= 0) {
            latHemisphere = "N";
        } else {
            latHemisphere = "S";
        }
        // Math.abs leaves only the magnitude in each part, because the sign is carried by the
        // hemisphere letter. The seconds use the rounded total rather than the whole seconds, so
        // the tenth is kept.
        return new String[]{latHemisphere, "" + Math.abs(deg), "" + Math.abs(min),
                String.format("%.1f", Math.abs((float) totalSeconds % 60))};
    }

    /**
     * Same split as toLatDms, for longitude, with E for non-negative values and W otherwise.
     * Example: 13.405 is 48258 s, giving E, 13, 24, 18.0.
     */
    private String[] toLonDms(double lon) {
        // Same one-tenth rounding as in toLatDms: 13.405 times 36000 is 482580, divided by 10
        // gives 48258.0 s.
        double totalSeconds = Math.round(lon * 36000.0) / 10.0;
        int seconds = (int) totalSeconds;
        int deg = seconds / 3600;
        // As in toLatDms, the remainder is made positive because % keeps the dividend's sign for
        // western values.
        int min = Math.abs(seconds % 3600) / 60;
        String lonHemisphere;
        if (lon >= 0) {
            lonHemisphere = "E";
        } else {
            lonHemisphere = "W";
        }
        // Seconds are formatted with the default locale, so the text may carry a comma that
        // readLongitude turns back into a dot.
        return new String[]{lonHemisphere, "" + Math.abs(deg), "" + Math.abs(min),
                String.format("%.1f", Math.abs((float) totalSeconds % 60))};
    }

    /**
     * Rebuilds a decimal latitude from the hemisphere spinner and the three DMS fields as degrees
     * + minutes/60 + seconds/3600, negated when the spinner's item id is not 0. Example: N, 52,
     * 13, 46.9 gives 52 + 0.216667 + 0.013028 = 52.229694. An empty or non-numeric field makes a
     * parse throw, and -1.0 is returned, which every caller in this class treats as "no value" and
     * answers by clearing the decimal field.
     */
    private double readLatitude() {
        try {
            boolean south = latHemisphere.getSelectedItemId() != 0;
            int deg = Integer.parseInt(latDegInput.getText().toString());
            int min = Integer.parseInt(latMinInput.getText().toString());
            // The comma is turned into a dot because toLatDms writes the seconds with the default
            // locale, which may use a decimal comma.
            float sec = Float.parseFloat(latSecInput.getText().toString().replace(",", "."));
            double lat = deg + min / 60.0 + sec / 3600.0;
            if (south) {
                return lat * -1;
            } else {
                // Math.abs keeps a northern result non-negative even if the degrees field was
                // typed with a minus sign.
                return Math.abs(lat);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }
    }

    /**
     * Same as readLatitude for longitude, with a non-zero spinner id meaning west. Example: E, 13,
     * 24, 18.0 gives 13 + 0.4 + 0.005 = 13.405. A parse failure returns -1.0.
     */
    private double readLongitude() {
        try {
            boolean west = lonHemisphere.getSelectedItemId() != 0;
            int deg = Integer.parseInt(lonDegInput.getText().toString());
            int min = Integer.parseInt(lonMinInput.getText().toString());
            float sec = Float.parseFloat(lonSecInput.getText().toString().replace(",", "."));
            double lon = deg + min / 60.0 + sec / 3600.0;
            if (west) {
                return lon * -1;
            } else {
                return Math.abs(lon);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }
    }

    /**
     * Closes the soft keyboard for the window the given view sits in; the focus listeners call it
     * when a field loses focus.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Distance in meters between two points, as computed by Location.distanceBetween, which writes
     * its result into the first slot of the given array.
     */
    private float distanceMeters(final LatLng from, final LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude,
                results);
        return results[0];
    }

    /**
     * Opens a dialog that can't be cancelled, holding a ColorPicker and an SVBar. The picker
     * starts at the current color and also shows it as the old center. On OK, the color read from
     * the bar goes into the color field and repaints colorCircle when one exists. The picker and
     * bar are looked up after show(), once the dialog has inflated its layout.
     */
    private void showColorPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(R.layout.color_picker_dialog_layout);
        builder.setPositiveButton(getString(R.string.point_navigator_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // colorBar is the SVBar joined to the picker below, so it is read here as the
                // chosen color.
                color = colorBar.getColor();

                if (colorCircle != null) {
                    colorCircle.setCircleColor(color);
                }
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        // Theme types 1, 2 and 3 each set one of three dialog background drawables; any other
        // value leaves the dialog's default window background.
        switch (AppPrefs.getPrefs(getContext())
                .getInt("THEME_TYPE", 1)) {
            case 1:
                dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_light));
                break;
            case 2:
                dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_dark));
                break;
            case 3:
                dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_default_background));
                break;
        }
        dialog.show();

        ColorPicker picker = dialog.findViewById(R.id.picker);

        picker.setShowOldCenterColor(true);
        picker.setOldCenterColor(color);
        picker.setColor(color);
        colorBar = dialog.findViewById(R.id.svbar);
        // Joining the bar to the picker lets the bar's saturation and value edits change the
        // picker's color.
        picker.addSVBar(colorBar);
    }

    /**
     * Finds the fragment's views through the activity, so it must run after the activity's views
     * exist, which onActivityCreated ensures. The list, radar and adapter stay empty, with the
     * progress bar showing, until LoadPointsTask posts its result to refreshPoints.
     */
    private void initViews() {
        contentLayout = getActivity().findViewById(R.id.content_layout);
        progressBar = getActivity().findViewById(R.id.progress_bar);
        compassImage = getActivity().findViewById(R.id.compass_image);
        pointsList = getActivity().findViewById(R.id.targets_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        pointsList.setLayoutManager(linearLayoutManager);

        radarView = getActivity().findViewById(R.id.polar_radar_view);

        addButton = getActivity().findViewById(R.id.add_button);
        addButton.setOnClickListener(this);

        currentPointLayout = getActivity().findViewById(R.id.current_point_layout);
        accuracyText = getActivity().findViewById(R.id.accuracy_textview);
        distanceText = getActivity().findViewById(R.id.distance_textview);

        LoadPointsTask loadPointsTask = new LoadPointsTask();
        // THREAD_POOL_EXECUTOR lets this load run alongside the insert, update and delete tasks
        // instead of queuing behind them on the serial executor.
        loadPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the current points: passes the list to the radar, swaps the progress bar for the
     * content, builds a new LocationAdapter over the same list, and shows the current-point panel
     * when some point is primary. It never hides that panel.
     */
    private void refreshPoints() {
        radarView.setRadarModelList(points);

        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);


        // The adapter is built over the points list itself, so the adapter and this fragment see
        // the same GpsPoint objects and edits made through either show in both.
        pointAdapter = new LocationAdapter(getContext(), points, this, this, pointsList);
        pointsList.setAdapter(pointAdapter);

        for (GpsPoint target : points) {
            if (target.isPrimary()) {
                currentPointLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Builds and shows the add dialog (editing false, point null) or the edit dialog (editing
     * true, point given). The positive button saves or updates the point as it is. The negative
     * button does the same but also makes the point primary and then refreshes the distance. The
     * rest of the method wires the format spinner, the hemisphere spinners, the six DMS fields and
     * the two decimal fields so that each form follows the other. It then fills the fields from
     * the last location or from the edited point.
     */
    private void showPointDialog(final boolean editing, final GpsPoint point) {
        dialog = new OptionsDialog(getActivity(),
                AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE",
                        1)) {
            @Override
            public void onPositive() {
                // Each button first calls the dialog's own handling. The dialog is dismissed only
                // when validateInput passes and the save or update returns, so a rejected input
                // leaves it open for correction.
                super.onPositive();

                if (!editing) {
                    if (validateInput()) {
                        try {
                            // savePoint parses the decimal fields again; if that throws, the
                            // format toast is shown and the dialog stays open.
                            savePoint(false);
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), getString(R.string.lat_lon_format_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (validateInput()) {
                        updatePoint(point);
                        dismiss();
                    }
                }
            }

            @Override
            public void onNegative() {
                super.onNegative();

                if (!editing) {
                    if (validateInput()) {
                        try {
                            // When adding, point is null, so what makes the new point primary is
                            // the true passed to savePoint.
                            if (point != null) {
                                point.setPrimary(true);
                            }

                            // savePoint also clears the primary flag on every other point before
                            // the insert task copies the list.
                            savePoint(true);

                            if (lastLocation != null) {
                                // Recomputes the distance text against the point that has just
                                // become primary.
                                updateLocation(lastLocation);
                            }

                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), getString(R.string.lat_lon_format_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (validateInput()) {
                        if (point != null) {
                            // The flag is set before updatePoint so that updatePoint clears it on
                            // every other point and UpdatePointTask stores all the flags.
                            point.setPrimary(true);
                        }

                        updatePoint(point);

                        if (lastLocation != null) {
                            updateLocation(lastLocation);
                        }

                        dismiss();
                    }
                }
            }
        };

        // The dialog is titled as an add or an edit according to the editing flag.
        if (!editing) {
            dialog.setTitle(getString(R.string.add_point_title));
            dialog.setMessage(getString(R.string.add_new_point_message));
        } else {
            dialog.setTitle(getString(R.string.edit_point_title));
            dialog.setMessage(getString(R.string.edit_point_message));
        }

        dialog.show();

        // Two layouts show the same position: the text layout holds the decimal fields and the
        // numbers layout holds the DMS fields with their spinners. The format spinner shows one at
        // a time.
        final RelativeLayout coordinatesTextLayout = dialog.findViewById(R.id.coordinates_layout_text);
        final RelativeLayout coordinatesInputLayout = dialog.findViewById(R.id.coordinates_layout_numbers);

        // Builds the long-press menu shared by both coordinate layouts, with copy (id 1000), share
        // (1001) and open-in-maps (1002) items.
        View.OnCreateContextMenuListener listener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, final View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                MenuItem copy = contextMenu.add(Menu.NONE, 1000, Menu.NONE, view.getContext().getString(R.string.action_copy_to_clipboard));
                MenuItem share = contextMenu.add(Menu.NONE, 1001, Menu.NONE, view.getContext().getString(R.string.share));
                MenuItem map = contextMenu.add(Menu.NONE, 1002, Menu.NONE, view.getContext().getString(R.string.action_open_maps));

                // With a THEME_TYPE above 0, each title is rebuilt as a SpannableString colored
                // black with a ForegroundColorSpan.
                if (AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE", 1) > 0) {
                    SpannableString copySpanString = new SpannableString(view.getContext().getString(R.string.action_copy_to_clipboard));
                    copySpanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, copySpanString.length(), 0);
                    copy.setTitle(copySpanString);

                    SpannableString shareSpanString = new SpannableString(view.getContext().getString(R.string.share));
                    shareSpanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, shareSpanString.length(), 0);
                    share.setTitle(shareSpanString);

                    SpannableString mapSpanString = new SpannableString(view.getContext().getString(R.string.action_open_maps));
                    mapSpanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mapSpanString.length(), 0);
                    map.setTitle(mapSpanString);
                }

                copy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Copies the form that was long-pressed: two decimal lines, or two DMS
                        // lines such as 52° 13' 46.9''. It returns false, so the item does not
                        // count as handled, when the decimal fields or the clipboard service are
                        // missing.
                        if (latInput != null && lonInput != null) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                            StringBuilder latlon;
                            if (view.getId() == R.id.coordinates_layout_text) {
                                latlon = new StringBuilder();
                                latlon.append(latInput.getText()).append("\n").append(lonInput.getText());
                            } else {
                                latlon = new StringBuilder();
                                latlon.append(latDegInput.getText()).append("° ").append(latMinInput.getText()).append("' ").append(latSecInput.getText()).append("''\n").
                                        append(lonDegInput.getText()).append("° ").append(lonMinInput.getText()).append("' ").append(lonSecInput.getText()).append("''");
                            }

                            ClipData clip = ClipData.newPlainText("LatLon", latlon.toString());
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(getActivity(), getActivity().getString(R.string.toast_coordinates_copied), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }

                        return false;
                    }
                });

                share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Without a picked place, the last fix is taken once and kept in
                        // pickedLatLng; with neither, the item is not handled. The shared text
                        // comes from pickedLatLng, not from what is typed in the fields.
                        if (pickedLatLng == null) {
                            if (lastLocation != null) {
                                pickedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                            } else {
                                return false;
                            }
                        }

                        String latlon = pickedLatLng.latitude + "\n" + pickedLatLng.longitude;

                        // The position is sent as plain text through the system chooser with
                        // ACTION_SEND, one coordinate per line.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.coordinates_subject));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, latlon);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_latlon_chooser)));
                        return true;
                    }
                });

                map.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (pickedLatLng == null) {
                            if (lastLocation != null) {
                                pickedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                            } else {
                                return false;
                            }
                        }

                        // Builds a Google Maps search query of the form lat,lon and sends it as
                        // plain text through the same chooser as the share item.
                        String latlon = "https://www.google.com/maps/search/?api=1&query=" + pickedLatLng.latitude + "," + pickedLatLng.longitude;

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.coordinates_subject));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, latlon);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_latlon_chooser)));
                        return true;
                    }
                });
            }
        };

        // Both layouts use the same listener; the copy item tells them apart by the id of the
        // pressed view.
        coordinatesTextLayout.setOnCreateContextMenuListener(listener);
        coordinatesInputLayout.setOnCreateContextMenuListener(listener);

        // Format spinner that switches between the DMS and the decimal layout.
        AppCompatSpinner spinner = dialog.findViewById(R.id.geo_spinner);

        // The same string array is passed twice, so the spinner's items and the adapter's second
        // list are identical.
        FontArrayAdapter spinnerArrayAdapter = new FontArrayAdapter(getContext(), R.id.report_measured_item,
                getResources().getStringArray(R.array.geo_format_items_array),
                getResources().getStringArray(R.array.geo_format_items_array));

        spinner.setAdapter(spinnerArrayAdapter);

        // Position 0 shows the DMS layout and any other position shows the decimal layout. The
        // choice is committed to coordinates_view_type so that the next dialog opens in the same
        // form.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
                if (position == 0) {
                    coordinatesInputLayout.setVisibility(View.VISIBLE);
                    coordinatesTextLayout.setVisibility(View.GONE);
                    AppPrefs.getPrefs(getContext()).edit().putInt("coordinates_view_type", 0).commit();
                } else {
                    coordinatesInputLayout.setVisibility(View.GONE);
                    coordinatesTextLayout.setVisibility(View.VISIBLE);
                    AppPrefs.getPrefs(getContext()).edit().putInt("coordinates_view_type", 1).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Selects the saved form, 0 for DMS and 1 for decimal; the selection listener above then
        // shows the matching layout.
        int typeSelected = AppPrefs.getPrefs(getContext()).getInt("coordinates_view_type", 0);

        if (typeSelected == 0) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }

        // Hemisphere spinner for latitude; readLatitude treats item id 0 as north and any other id
        // as south.
        latHemisphere = dialog.findViewById(R.id.lat_hemisphere_spinner);

        FontArrayAdapter latSpinnerArrayAdapter = new FontArrayAdapter(getContext(), R.id.report_measured_item,
                getResources().getStringArray(R.array.lat_hemisphere_array),
                getResources().getStringArray(R.array.lat_hemisphere_array));

        latHemisphere.setAdapter(latSpinnerArrayAdapter);

        // A new hemisphere rebuilds the decimal latitude from the DMS fields. Both positions run
        // the same code, because readLatitude reads the new selection itself. A value outside ±90
        // shows the format toast instead: N 90 59 0 passes the field checks but gives 90 + 59/60 =
        // 90.983.
        latHemisphere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
                double latitude = readLatitude();

                if (position == 0) {
                    if (latitude >= -90 && latitude <= 90) {
                        if (latitude != -1.0) {
                            latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                        } else {
                            latInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (latitude >= -90 && latitude <= 90) {
                        if (latitude != -1.0) {
                            latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                        } else {
                            latInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Hemisphere spinner for longitude; readLongitude treats item id 0 as east and any other
        // id as west.
        lonHemisphere = dialog.findViewById(R.id.lon_hemisphere_spinner);

        FontArrayAdapter lonSpinnerArrayAdapter = new FontArrayAdapter(getContext(), R.id.report_measured_item,
                getResources().getStringArray(R.array.lon_hemisphere_array),
                getResources().getStringArray(R.array.lon_hemisphere_array));

        lonHemisphere.setAdapter(lonSpinnerArrayAdapter);

        // Same as the latitude spinner with a ±180 bound. For example, E 180 30 0 gives 180.5 and
        // the format toast.
        lonHemisphere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
                double longitude = readLongitude();

                if (position == 0) {
                    if (longitude >= -180 && longitude <= 180) {
                        if (longitude != -1.0) {
                            lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                        } else {
                            lonInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (longitude >= -180 && longitude <= 180) {
                        if (longitude != -1.0) {
                            lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                        } else {
                            lonInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The DMS fields are looked up afresh for each dialog, since each call to showPointDialog
        // builds a new dialog.
        latDegInput = dialog.findViewById(R.id.lat_deg_input);
        latMinInput = dialog.findViewById(R.id.lat_min_input);
        latSecInput = dialog.findViewById(R.id.lat_sec_input);

        lonDegInput = dialog.findViewById(R.id.lon_deg_input);
        lonMinInput = dialog.findViewById(R.id.lon_min_input);
        lonSecInput = dialog.findViewById(R.id.lon_sec_input);

        // On losing focus, the decimal latitude is rebuilt from all DMS fields unless an editor
        // action has just filled them. In that case the skip flag is cleared here instead, so only
        // that one event is passed over.
        latDegInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    try {
                        if (!skipLatDegEvent) {
                            double latitude = readLatitude();

                            if (latitude >= -90 && latitude <= 90) {
                                if (latitude != -1.0) {
                                    latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                                } else {
                                    latInput.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipLatDegEvent = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Minutes field focus loss: same rebuild as for the degrees field, guarded by
        // skipLatMinEvent.
        latMinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    try {
                        if (!skipLatMinEvent) {
                            double latitude = readLatitude();

                            if (latitude >= -90 && latitude <= 90) {
                                if (latitude != -1.0) {
                                    latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                                } else {
                                    latInput.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipLatMinEvent = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Seconds field focus loss: same rebuild, guarded by skipLatSecEvent.
        latSecInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    try {
                        if (!skipLatSecEvent) {
                            double latitude = readLatitude();

                            if (latitude >= -90 && latitude <= 90) {
                                if (latitude != -1.0) {
                                    latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                                } else {
                                    latInput.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipLatSecEvent = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Longitude degrees focus loss: rebuilds lonInput through readLongitude with the ±180
        // check, guarded by skipLonDegEvent.
        lonDegInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    try {
                        if (!skipLonDegEvent) {
                            double longitude = readLongitude();

                            if (longitude >= -180 && longitude <= 180) {
                                if (longitude != -1.0) {
                                    lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                                } else {
                                    lonInput.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipLonDegEvent = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Longitude minutes focus loss, guarded by skipLonMinEvent.
        lonMinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    try {
                        if (!skipLonMinEvent) {
                            double longitude = readLongitude();

                            if (longitude >= -180 && longitude <= 180) {
                                if (longitude != -1.0) {
                                    lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                                } else {
                                    lonInput.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipLonMinEvent = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Longitude seconds focus loss, guarded by skipLonSecEvent.
        lonSecInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    try {
                        if (!skipLonSecEvent) {
                            double longitude = readLongitude();

                            if (longitude >= -180 && longitude <= 180) {
                                if (longitude != -1.0) {
                                    lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                                } else {
                                    lonInput.setText("");
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            skipLonSecEvent = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Range-checks the degrees as they are typed. Text that parses to at most 90 is written
        // back in normal form, so 007 becomes 7, and a larger value puts previousText back. Text
        // that does not parse, such as a lone minus sign, is left as it is.
        latDegInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = latDegInput.getText().toString();
                    if (!input.equals("")) {
                        try {
                            int degrees = Integer.parseInt(input);

                            // Set before the setText below, so the nested onTextChanged that
                            // setText fires does not check again. That nested call also overwrites
                            // previousText, which no longer matters here.
                            updatingText = true;
                            if (degrees <= 90) {
                                latDegInput.setText(degrees + "");
                            } else {
                                latDegInput.setText(previousText);
                            }

                            // setText moves the cursor, so it is put back at the end of the text.
                            latDegInput.setSelection(latDegInput.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Cleared on every call, so a nested call leaves the flag false for the outer
                // call, which then clears it again.
                updatingText = false;
            }

            // After each edit, including the rewrites above, the decimal latitude is rebuilt from
            // all the DMS fields. The rebuild is skipped once when an editor action set
            // skipLatDegEvent, and the flag is cleared here.
            @Override
            public void afterTextChanged(Editable editable) {
                if (!skipLatDegEvent) {
                    double latitude = readLatitude();

                    if (latitude >= -90 && latitude <= 90) {
                        if (latitude != -1.0) {
                            latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                        } else {
                            latInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipLatDegEvent = false;
                }
            }
        });

        // Minutes above 59 are refused the same way: typing 7 after 6 gives 67, and previousText,
        // which is 6, is put back.
        latMinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = latMinInput.getText().toString();
                    if (!input.equals("")) {
                        try {
                            int minutes = Integer.parseInt(input);

                            updatingText = true;
                            if (minutes <= 59) {
                                latMinInput.setText(minutes + "");
                            } else {
                                latMinInput.setText(previousText);
                            }

                            latMinInput.setSelection(latMinInput.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds latInput after a minutes edit, unless skipLatMinEvent is pending.
                if (!skipLatMinEvent) {
                    double latitude = readLatitude();

                    if (latitude >= -90 && latitude <= 90) {
                        if (latitude != -1.0) {
                            latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                        } else {
                            latInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipLatMinEvent = false;
                }
            }
        });

        // Longitude degrees: the same check as for latitude, with values up to 180 accepted.
        lonDegInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = lonDegInput.getText().toString();
                    if (!input.equals("")) {
                        try {
                            int degrees = Integer.parseInt(input);

                            updatingText = true;
                            if (degrees <= 180) {
                                lonDegInput.setText(degrees + "");
                            } else {
                                lonDegInput.setText(previousText);
                            }

                            lonDegInput.setSelection(lonDegInput.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds lonInput after a degrees edit, unless skipLonDegEvent is pending.
                if (!skipLonDegEvent) {
                    double longitude = readLongitude();

                    if (longitude >= -180 && longitude <= 180) {
                        if (longitude != -1.0) {
                            lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                        } else {
                            lonInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipLonDegEvent = false;
                }
            }
        });

        // Longitude minutes: values above 59 put previousText back.
        lonMinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = lonMinInput.getText().toString();
                    if (!input.equals("")) {
                        try {
                            int minutes = Integer.parseInt(input);

                            updatingText = true;
                            if (minutes <= 59) {
                                lonMinInput.setText(minutes + "");
                            } else {
                                lonMinInput.setText(previousText);
                            }

                            lonMinInput.setSelection(lonMinInput.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds lonInput after a minutes edit, unless skipLonMinEvent is pending.
                if (!skipLonMinEvent) {
                    double longitude = readLongitude();

                    if (longitude >= -180 && longitude <= 180) {
                        if (longitude != -1.0) {
                            lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                        } else {
                            lonInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipLonMinEvent = false;
                }
            }
        });

        // Seconds must parse to less than 60 once a comma is read as a dot. A value of 60 or more
        // puts previousText back, and text that does not parse is left alone.
        latSecInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = latSecInput.getText().toString();
                    if (!input.equals("")) {
                        try {
                            float seconds = Float.parseFloat(input.replace(",", "."));

                            updatingText = true;
                            if (seconds < 60) {
                                // Keep at most two digits after the decimal separator
                                int commaIndex = input.indexOf(",");
                                if (commaIndex != -1 && commaIndex != 0) {
                                    try {
                                        // The substring starts at the separator and counts it, so
                                        // a length of 3 means two digits: 46.95 stays, and 46.957
                                        // puts previousText back.
                                        if (input.substring(commaIndex).length() <= 3) {
                                            latSecInput.setText(input);
                                        } else {
                                            latSecInput.setText(previousText);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        latSecInput.setText(input);
                                    }
                                } else {
                                    int dotIndex = input.indexOf(".");
                                    if (dotIndex != -1 && dotIndex != 0) {
                                        try {
                                            if (input.substring(dotIndex).length() <= 3) {
                                                latSecInput.setText(input);
                                            } else {
                                                latSecInput.setText(previousText);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            latSecInput.setText(input);
                                        }
                                    } else {
                                        // A separator in the first position, or no separator at
                                        // all, keeps the text as typed.
                                        latSecInput.setText(input);
                                    }
                                }
                            } else {
                                latSecInput.setText(previousText);
                            }

                            latSecInput.setSelection(latSecInput.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds latInput after a seconds edit, unless skipLatSecEvent is pending.
                if (!skipLatSecEvent) {
                    double latitude = readLatitude();

                    if (latitude >= -90 && latitude <= 90) {
                        if (latitude != -1.0) {
                            latInput.setText(String.format("%.7f", latitude).replace(",", "."));
                        } else {
                            latInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipLatSecEvent = false;
                }
            }
        });

        // Longitude seconds: the same under-60 and two-decimal checks as for latitude seconds.
        lonSecInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = lonSecInput.getText().toString();
                    if (!input.equals("")) {
                        try {
                            float seconds = Float.parseFloat(input.replace(",", "."));

                            updatingText = true;
                            if (seconds < 60) {
                                // Keep at most two digits after the decimal separator
                                int commaIndex = input.indexOf(",");
                                if (commaIndex != -1 && commaIndex != 0) {
                                    try {
                                        if (input.substring(commaIndex).length() <= 3) {
                                            lonSecInput.setText(input);
                                        } else {
                                            lonSecInput.setText(previousText);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        lonSecInput.setText(input);
                                    }
                                } else {
                                    int dotIndex = input.indexOf(".");
                                    if (dotIndex != -1 && dotIndex != 0) {
                                        try {
                                            if (input.substring(dotIndex).length() <= 3) {
                                                lonSecInput.setText(input);
                                            } else {
                                                lonSecInput.setText(previousText);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            lonSecInput.setText(input);
                                        }
                                    } else {
                                        lonSecInput.setText(input);
                                    }
                                }
                            } else {
                                lonSecInput.setText(previousText);
                            }

                            lonSecInput.setSelection(lonSecInput.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds lonInput after a seconds edit, unless skipLonSecEvent is pending.
                if (!skipLonSecEvent) {
                    double longitude = readLongitude();

                    if (longitude >= -180 && longitude <= 180) {
                        if (longitude != -1.0) {
                            lonInput.setText(String.format("%.7f", longitude).replace(",", "."));
                        } else {
                            lonInput.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lat_lon_format_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    skipLonSecEvent = false;
                }
            }
        });

        nameInput = dialog.findViewById(R.id.point_name_input);

        // A new point shows the current date and time as the name hint; savePoint makes a name of
        // the same form from the save time when the field is left empty.
        if (!editing) {
            Date date = new Date();
            String d = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
            nameInput.setHint(d);
        }

        // Names are limited to 80 characters.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(80);
        nameInput.setFilters(filters);

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);
                }
            }
        });

        final TextView latitudeLabel = dialog.findViewById(R.id.latitude_label);
        final TextView longitudeLabel = dialog.findViewById(R.id.longitude_label);

        // The decimal fields are looked up here, after the DMS watchers above are added, and those
        // watchers write to them.
        latInput = dialog.findViewById(R.id.latitude_input);
        lonInput = dialog.findViewById(R.id.longitude_input);

        // Prefill a new point with the activity's last known location
        if (!editing && getActivity() != null && ((MainActivity) getActivity()).getLastLocation() != null) {
            Location location = ((MainActivity) getActivity()).getLastLocation();

            // Seven decimal places are used, and a locale comma becomes a dot, since the decimal
            // watchers and parsers expect a dot.
            latInput.setText(String.format("%.7f", location.getLatitude()).replace(",", "."));
            lonInput.setText(String.format("%.7f", location.getLongitude()).replace(",", "."));

            formatCoordinates(location.getLatitude(), location.getLongitude());

            // A new point gets plain titles, without the bracketed DMS labels an edited point
            // shows.
            latitudeLabel.setText(getString(R.string.latitude_label));
            longitudeLabel.setText(getString(R.string.longitude_label));

            // The DMS watchers added above fire on each of these setText calls and rewrite
            // latInput from the DMS fields once all three are filled.
            String[] latDms = toLatDms(location.getLatitude());

            if (latDms[0].equals("N")) {
                latHemisphere.setSelection(0);
            } else {
                latHemisphere.setSelection(1);
            }

            latDegInput.setText(latDms[1]);
            latMinInput.setText(latDms[2]);
            latSecInput.setText(latDms[3]);

            String[] lonDms = toLonDms(location.getLongitude());

            if (lonDms[0].equals("E")) {
                lonHemisphere.setSelection(0);
            } else {
                lonHemisphere.setSelection(1);
            }

            lonDegInput.setText(lonDms[1]);
            lonMinInput.setText(lonDms[2]);
            lonSecInput.setText(lonDms[3]);
        }

        // Accepts decimal latitude text within [-90, 90] once a comma becomes a dot, and writes it
        // back so the field holds a dot. A value out of range puts previousText back, also with a
        // dot. Text that does not parse yet, such as "-" at the start of a negative number, is
        // left alone.
        latInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = latInput.getText().toString().replace(",", ".");
                    if (!input.equals("")) {
                        try {
                            double latitude = Double.parseDouble(input);
                            updatingText = true;

                            if (latitude <= 90 && latitude >= -90) {
                                latInput.setText(input);
                            } else {
                                latInput.setText(previousText.replace(",", "."));
                            }
                            latInput.setSelection(latInput.getText().length());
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

        // Same as the latitude watcher, for longitude within [-180, 180].
        lonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!updatingText) {
                    String input = lonInput.getText().toString().replace(",", ".");
                    if (!input.equals("")) {
                        try {
                            double longitude = Double.parseDouble(input);
                            updatingText = true;

                            if (longitude <= 180 && longitude >= -180) {
                                lonInput.setText(input);
                            } else {
                                lonInput.setText(previousText.replace(",", "."));
                            }
                            lonInput.setSelection(lonInput.getText().length());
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

        // On leaving the decimal field, a value strictly between -90 and 90 is split into the
        // hemisphere spinner and the DMS fields. No skip flags are set here, so the DMS watchers
        // run for each field as it is filled.
        latInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    String input = latInput.getText().toString().replace(",", ".");

                    try {
                        if (!input.isEmpty()) {
                            // The pattern limits only the characters used; text such as 1-2 still
                            // fails parseDouble and is caught below.
                            if (input.matches("[-0-9.]*")) {
                                double latitude = Double.parseDouble(input);

                                if (latitude > -90 && latitude < 90) {
                                    formatCoordinates(latitude, latitude);

                                    latitudeLabel.setText(getString(R.string.latitude_label));

                                    String[] latDms = toLatDms(latitude);

                                    if (latDms[0].equals("N")) {
                                        latHemisphere.setSelection(0);
                                    } else {
                                        latHemisphere.setSelection(1);
                                    }

                                    latDegInput.setText(latDms[1]);
                                    latMinInput.setText(latDms[2]);
                                    latSecInput.setText(latDms[3]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same as the latitude focus handler, for a longitude strictly between -180 and 180.
        lonInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    hideKeyboard(view);

                    String input = lonInput.getText().toString().replace(",", ".");

                    try {
                        if (!input.isEmpty()) {
                            if (input.matches("[-0-9.]*")) {
                                double longitude = Double.parseDouble(input);

                                if (longitude > -180 && longitude < 180) {
                                    formatCoordinates(longitude, longitude);

                                    longitudeLabel.setText(getString(R.string.longitude_label));

                                    String[] lonDms = toLonDms(longitude);

                                    if (lonDms[0].equals("E")) {
                                        lonHemisphere.setSelection(0);
                                    } else {
                                        lonHemisphere.setSelection(1);
                                    }

                                    lonDegInput.setText(lonDms[1]);
                                    lonMinInput.setText(lonDms[2]);
                                    lonSecInput.setText(lonDms[3]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // When the keyboard action key is pressed in the decimal latitude field, the value is
        // split into DMS as on focus loss. Before that, the three skip flags and updatingText are
        // set, so the DMS watchers neither range-check nor rebuild the decimal text. Returning
        // false lets the default handling of the action go on.
        latInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    String input = latInput.getText().toString().replace(",", ".");

                    if (!input.isEmpty()) {
                        if (input.matches("[-0-9.]*")) {
                            double latitude = Double.parseDouble(input);

                            if (latitude > -90 && latitude < 90) {
                                skipLatDegEvent = true;
                                skipLatMinEvent = true;
                                skipLatSecEvent = true;

                                formatCoordinates(latitude, latitude);

                                latitudeLabel.setText(getString(R.string.latitude_label));

                                String[] latDms = toLatDms(latitude);

                                if (latDms[0].equals("N")) {
                                    latHemisphere.setSelection(0);
                                } else {
                                    latHemisphere.setSelection(1);
                                }

                                // updatingText is set again before each setText, because every
                                // onTextChanged clears it at its end.
                                updatingText = true;
                                latDegInput.setText(latDms[1]);
                                updatingText = true;
                                latMinInput.setText(latDms[2]);
                                updatingText = true;
                                latSecInput.setText(latDms[3]);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        // Same as the latitude editor action, for longitude, using the three longitude skip flags.
        lonInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    String input = lonInput.getText().toString().replace(",", ".");

                    if (!input.isEmpty()) {
                        if (input.matches("[-0-9.]*")) {
                            double longitude = Double.parseDouble(input);

                            if (longitude > -180 && longitude < 180) {
                                skipLonDegEvent = true;
                                skipLonMinEvent = true;
                                skipLonSecEvent = true;

                                formatCoordinates(longitude, longitude);

                                longitudeLabel.setText(getString(R.string.longitude_label));

                                String[] lonDms = toLonDms(longitude);

                                if (lonDms[0].equals("E")) {
                                    lonHemisphere.setSelection(0);
                                } else {
                                    lonHemisphere.setSelection(1);
                                }

                                updatingText = true;
                                lonDegInput.setText(lonDms[1]);
                                updatingText = true;
                                lonMinInput.setText(lonDms[2]);
                                updatingText = true;
                                lonSecInput.setText(lonDms[3]);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        colorCircle = dialog.findViewById(R.id.color_circle);

        final LinearLayout designatePoint = dialog.findViewById(R.id.designate_point_layout);
        ViewTreeObserver vto = designatePoint.getViewTreeObserver();

        // Runs once after the first layout and removes itself first, since screen positions are
        // known only once layout is done.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                designatePoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Shift the color circle by its horizontal offset from the designate-point layout
                int xCoordinate;
                int coordinate[] = new int[2];
                designatePoint.getLocationOnScreen(coordinate);
                xCoordinate = coordinate[0];

                int xPos;
                int pos[] = new int[2];

                colorCircle.getLocationOnScreen(pos);
                xPos = pos[0];

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) colorCircle.getLayoutParams();
                // The margin grows by the circle's screen x minus the layout's; for example, 400
                // and 40 add 360 pixels.
                params.rightMargin = params.rightMargin + (xPos - xCoordinate);
                colorCircle.setLayoutParams(params);
            }
        });

        // Opens PlacePickerActivity with requestCode. lat_format tells it whether the decimal
        // layout (1) or the DMS layout (0) is showing.
        designatePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickerIntent = new Intent(getActivity(), PlacePickerActivity.class);
                int type = 0;

                if (coordinatesTextLayout.getVisibility() == View.VISIBLE) {
                    type = 1;
                }

                pickerIntent.putExtra("lat_format", type);

                startActivityForResult(pickerIntent, requestCode);
            }
        });

        // A new point starts blue. An edited point has its name, decimal position, bracketed
        // labels, DMS fields and color filled in.
        if (!editing) {
            color = getResources().getColor(R.color.blueA400);
        } else {
            nameInput.setText(point.getName());
            // These calls don't turn a comma into a dot; the decimal watcher added above does that
            // when it writes the text back.
            latInput.setText(String.format("%.7f", point.getLatLng().latitude));
            lonInput.setText(String.format("%.7f", point.getLatLng().longitude));

            // labels holds the whole-second labels, such as 52°13'46"N, shown beside the field titles.
            String[] labels = formatCoordinates(point.getLatLng().latitude, point.getLatLng().longitude);

            latitudeLabel.setText(getString(R.string.latitude_label) + " [ " + labels[0] + " ]");
            longitudeLabel.setText(getString(R.string.longitude_label) + " [ " + labels[1] + " ]");

            String[] latDms = toLatDms(point.getLatLng().latitude);

            if (latDms[0].equals("N")) {
                latHemisphere.setSelection(0);
            } else {
                latHemisphere.setSelection(1);
            }

            latDegInput.setText(latDms[1]);
            latMinInput.setText(latDms[2]);
            latSecInput.setText(latDms[3]);

            String[] lonDms = toLonDms(point.getLatLng().longitude);

            if (lonDms[0].equals("E")) {
                lonHemisphere.setSelection(0);
            } else {
                lonHemisphere.setSelection(1);
            }

            lonDegInput.setText(lonDms[1]);
            lonMinInput.setText(lonDms[2]);
            lonSecInput.setText(lonDms[3]);

            color = point.getColor();
        }

        // The color circle and the show_point_colors view both open the same color picker.
        colorCircle.setCircleColor(color);

        colorCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });

        dialog.findViewById(R.id.show_point_colors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });
    }

    /**
     * Checks, in this order, that all six DMS fields are filled, that both decimal fields are
     * filled, that each decimal text is a plain number, and that the latitude is strictly within
     * ±90 and the longitude strictly within ±180. The first failure shows its toast and returns
     * false. Only the decimal fields are parsed; the DMS fields need only be non-empty.
     */
    private boolean validateInput() {
        if (latDegInput.getText().toString().isEmpty() || latMinInput.getText().toString().isEmpty() || latSecInput.getText().toString().isEmpty() ||
                lonDegInput.getText().toString().isEmpty() || lonMinInput.getText().toString().isEmpty() || lonSecInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.latlon_required_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (latInput.getText().toString().replace(",", ".").isEmpty() ||
                lonInput.getText().toString().replace(",", ".").isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.latlon_required_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The pattern allows an optional minus sign and digits with at most one dot, so parseDouble
        // below gets a number; text such as "-", "." or "1.2.3" is refused here.
        if (!latInput.getText().toString().replace(",", ".").matches("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
            Toast.makeText(getContext(), getString(R.string.latitude_format_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!lonInput.getText().toString().replace(",", ".").matches("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
            Toast.makeText(getContext(), getString(R.string.longitude_format_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        double latitude = Double.parseDouble(latInput.getText().toString().replace(",", "."));
        double longitude = Double.parseDouble(lonInput.getText().toString().replace(",", "."));

        // The bounds are open, so a latitude of exactly 90 or a longitude of exactly -180 is
        // refused here.
        if (latitude > -90 && latitude < 90 && longitude > -180 && longitude < 180) {
            return true;
        }

        Toast.makeText(getContext(), getString(R.string.coordinates_limit_error), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Builds a GpsPoint from the decimal fields, the name or a date-time name, and color, then
     * adds it to the adapter's list. When the new point reports isPrimary, the flag is cleared on
     * the others. The insert runs in the background, after which points is set to the adapter's
     * list and refreshPoints rebuilds the adapter.
     */
    private void savePoint(boolean selectTarget) {
        String pointName = nameInput.getText().toString();

        if (pointName.isEmpty()) {
            Date date = new Date();
            pointName = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
        }

        String lat = latInput.getText().toString().replaceAll(",", ".");
        String lon = lonInput.getText().toString().replaceAll(",", ".");

        // A parse failure throws out of this method, before anything is added; showPointDialog
        // catches it and shows the format toast.
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);

        if (pointAdapter.getItems().isEmpty()) {
            // An empty list forces selectTarget to true for the first point added.
            selectTarget = true;
        }

        GpsPoint point = new GpsPoint(0, pointName, new LatLng(latitude, longitude), color, true, selectTarget);
        pointAdapter.getItems().add(point);
        if (point.isPrimary()) {
            for (GpsPoint other : (List<GpsPoint>) pointAdapter.getItems()) {
                if (other != point) {
                    other.setPrimary(false);
                }
            }
        }

        // The task copies the list when it is built, which happens after the flags above are
        // cleared, so the copy holds the new flags.
        InsertPointTask insertPointTask = new InsertPointTask();
        insertPointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point);

        points = pointAdapter.getItems();
        refreshPoints();
    }

    /**
     * Writes the dialog's name, decimal position and color into the given point in place. When
     * that point is primary, the others lose the flag. The point is saved in the background and
     * the adapter refreshes. Unlike savePoint, an empty name is kept as it is.
     */
    public void updatePoint(GpsPoint point) {
        String pointName = nameInput.getText().toString();

        String lat = latInput.getText().toString().replaceAll(",", ".");
        String lon = lonInput.getText().toString().replaceAll(",", ".");

        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);

        point.setName(pointName);
        point.setLatLng(new LatLng(latitude, longitude));
        point.setColor(color);

        // The others are taken from points, which is also the adapter's list, so the radar and the
        // list see the changed flags.
        if (point.isPrimary()) {
            for (GpsPoint other : points) {
                if (other != point) {
                    other.setPrimary(false);
                }
            }
        }

        UpdatePointTask updatePointTask = new UpdatePointTask();
        updatePointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point);

        pointAdapter.refreshItems();
    }

    /**
     * Builds display labels with whole seconds and a hemisphere letter. For example, 52.2297 and
     * 13.405 give 52°13'46"N and 13°24'18"E. The hemisphere follows the sign, as in toLatDms.
     */
    private String[] formatCoordinates(double latitude, double longitude) {
        // Location.convert gives degrees:minutes:seconds with a fraction. The absolute value is
        // used because the sign is shown by the hemisphere letter.
        String valueLat = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        String valueLon = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);

        // Turns the colons into ° and ', then cuts from the decimal separator, a comma or a dot
        // depending on the locale. For example, 52:13:46.92 becomes 52°13'46.
        valueLat = valueLat.replaceFirst(":", "°").replaceFirst(":", "'");

        try {
            if (valueLat.contains(",")) {
                valueLat = valueLat.substring(0, valueLat.indexOf(','));
            } else {
                valueLat = valueLat.substring(0, valueLat.indexOf('.'));
            }
        } catch (Exception e) {
        }

        valueLon = valueLon.replaceFirst(":", "°").replaceFirst(":", "'");

        try {
            if (valueLon.contains(",")) {
                valueLon = valueLon.substring(0, valueLon.indexOf(','));
            } else {
                valueLon = valueLon.substring(0, valueLon.indexOf('.'));
            }
        } catch (Exception e) {
        }

        valueLat += "\"";
        valueLon += "\"";
        String latHemisphere, lonHemisphere;

        if (latitude >= 0) {
            latHemisphere = "N";
        } else {
            latHemisphere = "S";
        }

        if (longitude >= 0) {
            lonHemisphere = "E";
        } else {
            lonHemisphere = "W";
        }

        valueLat += latHemisphere;
        valueLon += lonHemisphere;

        return new String[]{valueLat, valueLon};
    }

    /**
     * Theme types 2 and 3 apply the mono font to the view tree; type 3 also colors the details
     * container and the list with colorAccentDefaultTheme.
     */
    private void applyTheme(View view) {
        int theme = AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE",
                1);

        if (theme == 2) {
            ViewStyler.applyMonoFont(getContext(), view);
        } else if (theme == 3) {
            ViewStyler.applyMonoFont(getContext(), view);

            view.findViewById(R.id.point_details_container).setBackgroundColor(
                    getContext().getResources().getColor(R.color.colorAccentDefaultTheme));

            view.findViewById(R.id.targets_list).setBackgroundColor(
                    getContext().getResources().getColor(R.color.colorAccentDefaultTheme));
        }
    }

    /**
     * Resets the radar when it exists, which it does once initViews has run.
     */
    @Override
    public void refreshRadar() {
        if (radarView != null) {
            radarView.reset();
        }
    }

    /**
     * initViews looks up views through getActivity(), so it runs here, once the activity has been
     * created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Only the add button is handled; it opens the dialog in add mode with no point.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_button:
                showPointDialog(false, null);
                break;
            default:
        }
    }

    /**
     * Theme type 1 inflates the default layout; any other value inflates the other editor layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int theme = AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE",
                1);
        int layout = R.layout.points_editor_layout_default;

        if (theme != 1) {
            layout = R.layout.points_editor_layout;
        }

        return inflater.inflate(layout, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        applyTheme(view);
    }

    /**
     * Asks for confirmation before deleting; the theme type picks the dialog style. Only the
     * database delete starts here, and the list, radar and distance change in
     * DeletePointTask.onPostExecute once it has finished.
     */
    @Override
    public void confirmDelete(final GpsPoint point) {
        AlertDialog.Builder builder;

        if (AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE",
                1) == 1) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogStyleWhite));
        } else if (AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE",
                1) == 2) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogStyle));
        } else if (AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE",
                1) == 3) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogStyleDefault));
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.delete_point_title));
        builder.setMessage(getString(R.string.delete_point_message) + " '" + point.getName() + "'?");

        builder.setPositiveButton(getString(R.string.dialog_delete_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeletePointTask deletePointTask = new DeletePointTask();
                deletePointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point);

                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.dialog_cancel_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True before any dialog has been built, and whenever the last one is not showing.
     */
    @Override
    public boolean isDialogClosed() {
        return dialog == null || !dialog.isShowing();
    }

    @Override
    public EditText getNameEdit() {
        return nameInput;
    }

    @Override
    public LocationAdapter getListAdapter() {
        return pointAdapter;
    }

    @Override
    public RadarView getRadarView() {
        return radarView;
    }

    @Override
    public void onEditPlace(GpsPoint point) {
        showPointDialog(true, point);
    }

    /**
     * Turns the compass image about its center from the previous angle to the new one over 1 ms.
     * setFillAfter keeps the end angle on screen, and the radar is turned to the same angle.
     */
    @Override
    public void onCompassRotate(float angle) {
        Animation an = new RotateAnimation(rotation, angle, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(1);
        an.setFillAfter(true);
        compassImage.startAnimation(an);

        radarView.setRotationAngle(angle);
        rotation = angle;
    }

    /**
     * Stores the picked place for the share and map items, then fills the decimal and DMS fields
     * and the spinners from it. If a field reference is null, all of them are looked up again in
     * the current dialog and the method calls itself once more.
     */
    @Override
    public void onMapPicked(LatLng pickedLatLng) {
        this.pickedLatLng = pickedLatLng;

        try {
            // No locale comma is replaced here; the decimal watchers turn it into a dot when they
            // write the text back.
            latInput.setText(String.format("%.7f", pickedLatLng.latitude));
            lonInput.setText(String.format("%.7f", pickedLatLng.longitude));

            String[] latDms = toLatDms(pickedLatLng.latitude);

            if (latDms[0].equals("N")) {
                latHemisphere.setSelection(0);
            } else {
                latHemisphere.setSelection(1);
            }

            latDegInput.setText(latDms[1]);
            latMinInput.setText(latDms[2]);
            latSecInput.setText(latDms[3]);

            String[] lonDms = toLonDms(pickedLatLng.longitude);

            if (lonDms[0].equals("E")) {
                lonHemisphere.setSelection(0);
            } else {
                lonHemisphere.setSelection(1);
            }

            lonDegInput.setText(lonDms[1]);
            lonMinInput.setText(lonDms[2]);
            lonSecInput.setText(lonDms[3]);
        } catch (NullPointerException e) {
            e.printStackTrace();

            latInput = dialog.findViewById(R.id.latitude_input);
            lonInput = dialog.findViewById(R.id.longitude_input);

            latDegInput = dialog.findViewById(R.id.lat_deg_input);
            latMinInput = dialog.findViewById(R.id.lat_min_input);
            latSecInput = dialog.findViewById(R.id.lat_sec_input);

            lonDegInput = dialog.findViewById(R.id.lon_deg_input);
            lonMinInput = dialog.findViewById(R.id.lon_min_input);
            lonSecInput = dialog.findViewById(R.id.lon_sec_input);

            latHemisphere = dialog.findViewById(R.id.lat_hemisphere_spinner);
            lonHemisphere = dialog.findViewById(R.id.lon_hemisphere_spinner);

            onMapPicked(pickedLatLng);
        }
    }

    /**
     * Stores the fix, shows its accuracy, and shows the distance from the fix to the primary
     * point. It shows "-" when no point is primary or the list hasn't loaded yet. If several
     * points are primary, the last one in the list sets the text.
     */
    @Override
    public void updateLocation(Location location) {
        lastLocation = location;

        accuracyText.setText(UnitFormatter.getInstance(getContext()).formatDistance(location.getAccuracy()));

        boolean found = false;

        if (points != null) {
            for (GpsPoint target : points) {
                if (target.isPrimary()) {
                    float distance = distanceMeters(new LatLng(location.getLatitude(), location.getLongitude()), target.getLatLng());
                    distanceText.setText(UnitFormatter.getInstance(getContext()).formatDistanceWithUnits(distance));
                    found = true;
                }
            }
        }

        if (!found) {
            distanceText.setText("-");
        }
    }

    /**
     * When the given point is primary, the others lose the flag. The point and the flags are saved
     * in the background, then the distance and the list are refreshed.
     */
    @Override
    public void activatePlace(GpsPoint point) {
        if (point.isPrimary()) {
            for (GpsPoint other : points) {
                if (other != point) {
                    other.setPrimary(false);
                }
            }
        }

        UpdatePointTask updatePointTask = new UpdatePointTask();
        updatePointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point);

        if (lastLocation != null) {
            updateLocation(lastLocation);
        }

        pointAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the point's visibility, saves it in the background, and redraws the list.
     */
    @Override
    public void onPlaceToggled(GpsPoint point) {
        point.setVisible(!point.isVisible());

        UpdatePointTask updatePointTask = new UpdatePointTask();
        updatePointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point);

        pointAdapter.notifyDataSetChanged();
    }

    /**
     * Reads all points on a pool thread and hands them to refreshPoints on the main thread. A null
     * result, or a fragment that is no longer added, is ignored, and the progress bar then stays
     * visible.
     */
    private class LoadPointsTask extends AsyncTask<Void, Void, List<GpsPoint>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<GpsPoint> doInBackground(Void... voids) {
            return new LocationDatabase(getContext()).getAllLocations();
        }

        @Override
        protected void onPostExecute(List<GpsPoint> points) {
            super.onPostExecute(points);

            if (points == null || !isAdded()) {
                return;
            }

            PointEditorFragment.this.points = points;
            refreshPoints();
        }
    }

    /**
     * Inserts the new point. When it is primary, the flags of every point in the copied list are
     * also written, so the flags the others just lost are stored too.
     */
    private class InsertPointTask extends AsyncTask<GpsPoint, Void, Void> {
        // A copy made on the main thread, which goes on changing points while this task runs.
        private final List<GpsPoint> targets = new ArrayList<GpsPoint>(points);

        @Override
        protected Void doInBackground(GpsPoint... gpsPoints) {
            new LocationDatabase(getContext()).insertLocation(gpsPoints[0]);

            if (gpsPoints[0].isPrimary()) {
                new LocationDatabase(getContext()).updateTargetFlags(targets);
            }

            return null;
        }
    }


    /**
     * Updates the point. When it is primary, the flags of the copied list are written as well, as
     * in InsertPointTask.
     */
    private class UpdatePointTask extends AsyncTask<GpsPoint, Void, Void> {
        // A copy made on the main thread, which goes on changing points while this task runs.
        private final List<GpsPoint> targets = new ArrayList<GpsPoint>(points);

        @Override
        protected Void doInBackground(GpsPoint... gpsPoints) {
            new LocationDatabase(getContext()).updateLocation(gpsPoints[0]);

            if (gpsPoints[0].isPrimary()) {
                new LocationDatabase(getContext()).updateTargetFlags(targets);
            }

            return null;
        }
    }

    /**
     * Deletes the point on a pool thread and returns it, so that onPostExecute can take it out of
     * the lists on the main thread.
     */
    private class DeletePointTask extends AsyncTask<GpsPoint, Void, GpsPoint> {
        @Override
        protected GpsPoint doInBackground(GpsPoint... gpsPoints) {
            new LocationDatabase(getContext()).deleteLocation(gpsPoints[0]);
            return gpsPoints[0];
        }

        @Override
        protected void onPostExecute(GpsPoint point) {
            super.onPostExecute(point);

            if (point == null || !isAdded()) {
                return;
            }

            // The radar is refreshed from the adapter's list after the removal. The point also
            // leaves points, which the distance and the target flags are taken from.
            pointAdapter.removeItem(point);
            points.remove(point);
            radarView.setRadarModelList(pointAdapter.getItems());

            // The distance text becomes "-" only when no primary point is left; otherwise it keeps
            // its text until the next updateLocation.
            boolean found = false;
            for (GpsPoint target : (List<GpsPoint>) pointAdapter.getItems()) {
                if (target.isPrimary()) {
                    found = true;
                }
            }

            if (!found) {
                distanceText.setText("-");
            }
        }
    }
}
