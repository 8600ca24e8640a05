/*
 * Robolectric tests of the saved-places page. A test seeds the store through
 * SavedPlacesTestSupport.save, starts MainActivity and finds the CoordinateFragment among its
 * fragments. It then drives the add and edit dialog, the row menus, the radar and the list, and
 * checks both the screen and what stored() reads back. fix and idle advance the main looper so
 * that database results and fix handling land before the asserts.
 */
package app.gpsdata.ui;

import static app.gpsdata.ui.SavedPlacesTestSupport.idle;
import static app.gpsdata.ui.SavedPlacesTestSupport.save;
import static app.gpsdata.ui.SavedPlacesTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.activities.PlacePickerActivity;
import com.rennenia.gpsdata.views.RadarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import prefs.AppPrefs;
import timeToFirstFix.GpsPoint;

/**
 * The fourth page of the dark set (THEME_TYPE 0): CoordinateFragment with its saved places, on a
 * large screen so that the pager shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class PlacesPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can destroy the activity and start it again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CoordinateFragment page;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppPrefs.getPrefs(app).edit().putInt("THEME_TYPE", 0).commit();
        // The page's database tasks run at once, their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Cleared so that a page left from an earlier start is never reused; if there are several,
        // the last CoordinateFragment found is used.
        page = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CoordinateFragment) {
                page = (CoordinateFragment) fragment;
            }
        }
        assertNotNull("page 4 is shown", page);
    }




    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix carries an accuracy of 5 m.
        location.setAccuracy(5);
        // MainActivity takes a fix at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private <T extends View> T pageView(int id) {
        // Looks only inside the page's own view, so an id used on other pages does not match
        // there.
        return page.getView().findViewById(id);
    }

    private RecyclerView list() {
        return pageView(R.id.recycler_view);
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, even once it is closed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // Clicks a dialog button, then runs whatever the click posted.
        dialog().getButton(button).performClick();
        idle();
    }

    private AlertDialog openAddDialog() {
        pageView(R.id.add_button).performClick();
        idle();
        return dialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void chooseInRowMenu(int row, int itemId) {
        SavedPlacesTestSupport.chooseInRowMenu(list(), row, itemId);
    }


    private void chooseInContextMenu(AlertDialog dialog, int layoutId, int itemId) {
        SavedPlacesTestSupport.chooseInContextMenu(activity, dialog, layoutId, itemId);
    }

    @Test
    public void listsTheSavedPlacesWithTheTargetFirst() {
        save("Office", 48.85, 2.35, true, false);
        // Home is saved second but listed first because its last flag makes it the target.
        save("Home", 52.52, 13.405, true, true);
        start();

        assertEquals(View.VISIBLE, pageView(R.id.list_container).getVisibility());
        assertEquals(View.VISIBLE, pageView(R.id.active_layout).getVisibility());
        assertEquals(2, list().getAdapter().getItemCount());
        View first = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Home", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
        // Seconds show as whole numbers here: 52.52° is 52°31'12", and 13.405° is 13°24'18".
        assertEquals("52°31'12\"N 13°24'18\"E",
                ((TextView) first.findViewById(R.id.coordinates_text)).getText().toString());
    }

    @Test
    public void addFillsTheDialogFromTheLastFixAndAnEmptyNameGetsTheDate() {
        start();
        fix(-33.8688, 151.2093);
        AlertDialog dialog = openAddDialog();

        // -33.8688 is south; 0.8688 × 60 = 52.128', and 0.128 × 60 = 7.68", shown with one place
        // as 7.7.
        assertTrue(((RadioButton) dialog.findViewById(R.id.south_lat_radio)).isChecked());
        assertEquals("33", text(dialog, R.id.lat_degree_edit));
        assertEquals("52", text(dialog, R.id.lat_minute_edit));
        assertEquals("7.7", text(dialog, R.id.lat_second_edit));
        // The decimal fields end up as the degrees, minutes and seconds read back.
        assertEquals("-33.8688056", text(dialog, R.id.input_lat));
        // Only to 1e-4, since seconds kept to one place shift the value slightly.
        assertEquals(151.2093, Double.parseDouble(text(dialog, R.id.input_lon)), 1e-4);
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        // An empty name shows today's date in the medium format as its hint, and saving uses that
        // as the name.
        assertTrue(((EditText) dialog.findViewById(R.id.input_name)).getHint().toString().startsWith(today));

        press(DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        List<GpsPoint> places = stored();
        assertEquals(1, places.size());
        assertTrue(places.get(0).getName().startsWith(today));
        assertEquals(-33.8688, places.get(0).getLatLng().latitude, 1e-4);
        // The first place becomes the target.
        assertTrue(places.get(0).isTarget());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void degreesMinutesSecondsAndDecimalStayInStep() {
        start();
        AlertDialog dialog = openAddDialog();

        ((RadioButton) dialog.findViewById(R.id.north_lat_radio)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.lat_degree_edit)).setText("48");
        ((EditText) dialog.findViewById(R.id.lat_minute_edit)).setText("51");
        ((EditText) dialog.findViewById(R.id.lat_second_edit)).setText("24.0");
        // Typing in the DMS fields updates the decimal at once: 48 + 51/60 + 24/3600 = 48.8566667.
        assertEquals("48.8566667", text(dialog, R.id.input_lat));

        EditText lon = dialog.findViewById(R.id.input_lon);
        lon.setText("-2.5");
        // Losing focus takes in the decimal: -2.5 selects west and 2° 30', and the field is
        // rewritten with seven decimals.
        lon.getOnFocusChangeListener().onFocusChange(lon, false);
        assertTrue(((RadioButton) dialog.findViewById(R.id.west_lon_radio)).isChecked());
        assertEquals("2", text(dialog, R.id.lon_degree_edit));
        assertEquals("30", text(dialog, R.id.lon_minute_edit));
        assertEquals("-2.5000000", text(dialog, R.id.input_lon));

        // A decimal of the other hemisphere, taken with the keyboard action, is kept and saved.
        EditText lat = dialog.findViewById(R.id.input_lat);
        lat.setText("-20.5");
        // The Done action keeps the typed text -20.5 as it is, unlike focus loss, and it is saved
        // exactly.
        lat.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(((RadioButton) dialog.findViewById(R.id.south_lat_radio)).isChecked());
        assertEquals("20", text(dialog, R.id.lat_degree_edit));
        assertEquals("30", text(dialog, R.id.lat_minute_edit));
        assertEquals("-20.5", text(dialog, R.id.input_lat));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-20.5, stored().get(0).getLatLng().latitude, 1e-9);
    }

    @Test
    public void aWrongEntryIsRefused() {
        start();
        AlertDialog dialog = openAddDialog();
        ((RadioButton) dialog.findViewById(R.id.north_lat_radio)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.east_lon_radio)).setChecked(true);
        // All six DMS fields start at a valid 10, so only the change under test can fail.
        for (int id : new int[]{R.id.lat_degree_edit, R.id.lat_minute_edit, R.id.lat_second_edit,
                R.id.lon_degree_edit, R.id.lon_minute_edit, R.id.lon_second_edit}) {
            ((EditText) dialog.findViewById(id)).setText("10");
        }
        // Out of range: the degree field goes back to what it held.
        ((EditText) dialog.findViewById(R.id.lat_degree_edit)).setText("95");
        assertEquals("10", text(dialog, R.id.lat_degree_edit));

        // Letters: the decimal value is cleared and saving is refused.
        ((EditText) dialog.findViewById(R.id.lat_degree_edit)).setText("1x");
        assertEquals("", text(dialog, R.id.input_lat));
        press(DialogInterface.BUTTON_POSITIVE);

        // The dialog stays open, a toast asks for all fields, and nothing is stored.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.fill_all_fields_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void editChangesTheStoredPlace() {
        save("Home", 52.52, 13.405, true, true);
        start();

        chooseInRowMenu(0, R.id.action_edit);
        AlertDialog dialog = dialog();
        assertEquals("Home", text(dialog, R.id.input_name));
        // The latitude label of the edit dialog carries the stored value in DMS.
        assertEquals(app.getString(R.string.place_latitude) + " [ 52°31'12\"N ]", text(dialog, R.id.lat_input_text));
        ((EditText) dialog.findViewById(R.id.input_name)).setText("Flat");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Flat", stored().get(0).getName());
        // The coordinates are unchanged by the rename.
        assertEquals(52.52, stored().get(0).getLatLng().latitude, 1e-4);
    }

    @Test
    public void deleteAsksFirstAndTheDeletedTargetNoLongerCounts() {
        save("Home", 52.52, 13.405, true, true);
        start();

        chooseInRowMenu(0, R.id.action_delete);
        // Choosing delete only asks, so the place is still stored until the positive button.
        assertEquals(1, stored().size());
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(stored().isEmpty());
        assertEquals(0, list().getAdapter().getItemCount());
        fix(52.0, 13.0);
        // With no target left, a fix shows "-" for the distance.
        assertEquals("-", ((TextView) pageView(R.id.distance_text)).getText().toString());
    }

    @Test
    public void thePickedColourIsSaved() {
        start();
        fix(10, 20);
        AlertDialog placeDialog = openAddDialog();
        placeDialog.findViewById(R.id.color_layout).performClick();
        idle();
        AlertDialog colorDialog = dialog();
        ((ColorPicker) colorDialog.findViewById(R.id.picker)).setColor(Color.BLUE);
        // The value read back from the SV bar is the one the page is expected to store.
        int picked = ((SVBar) colorDialog.findViewById(R.id.svbar)).getColor();
        press(DialogInterface.BUTTON_POSITIVE);

        // The place dialog is clicked through its own reference, since dialog() now returns the
        // closed colour dialog.
        placeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Makes sure the test cannot pass with the default colour left in place.
        assertNotEquals(app.getResources().getColor(R.color.defaultPlaceColor), picked);
        assertEquals(picked, stored().get(0).getColor());
    }

    @Test
    public void thePinShowsOrHidesThePlaceOnTheRadar() {
        save("Home", 52.52, 13.405, true, true);
        start();
        fix(52.5, 13.4);
        RadarView radar = pageView(R.id.radar_view);
        GpsPoint home = (GpsPoint) page.getListAdapter().getItems().get(0);
        // placeOnRadar gives null for a place the radar does not show.
        assertNotNull(radar.placeOnRadar(home));

        // The row's select button flips the radar flag and stores it.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_button).performClick();
        idle();

        assertNull(radar.placeOnRadar(home));
        assertFalse(stored().get(0).isVisible());
    }

    @Test
    public void theTargetsDistanceAndDirectionFollowEachFix() {
        save("Home", 52.52, 13.405, true, false);
        save("Office", 52.52, 13.5, true, true);
        start();
        // Home's row is found by name instead of relying on a fixed position.
        int home = ((GpsPoint) page.getListAdapter().getItems().get(1)).getName().equals("Home") ? 1 : 0;

        chooseInRowMenu(home, R.id.action_confirm);

        List<GpsPoint> places = stored();
        // stored() returns Home first here, now as the only target.
        assertEquals("Home", places.get(0).getName());
        assertTrue(places.get(0).isTarget());
        assertFalse(places.get(1).isTarget());

        fix(52.52, 13.305);
        String distance = ((TextView) pageView(R.id.distance_text)).getText().toString();
        // Same latitude, 0.1° further west: 0.1 × 111.32 km × cos 52.52° ≈ 6.77 km, so the text
        // starts with 6, and the radar puts Home at about 6772 m and 90°.
        assertTrue(distance, distance.startsWith("6"));
        RadarView radar = pageView(R.id.radar_view);
        float[] polar = radar.placeOnRadar(page.getListAdapter().getItems().get(0));
        assertEquals(6772, polar[0], 20);
        assertEquals(90, polar[1], 1);

        fix(52.62, 13.405);
        polar = radar.placeOnRadar(page.getListAdapter().getItems().get(0));
        // 0.1° north of Home, the place now lies due south, at ±180°.
        assertEquals(180, Math.abs(polar[1]), 1);
        assertNotEquals(distance, ((TextView) pageView(R.id.distance_text)).getText().toString());
    }

    @Test
    public void coordinatesCanBeCopiedAndShared() {
        start();
        fix(52.52, 13.405);
        AlertDialog dialog = openAddDialog();

        // Items 1000 to 1002 copy, share the text and share a map link, as the asserts below show.
        chooseInContextMenu(dialog, R.id.lat_lon_text_layout, 1000);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Copy gives seven decimals, one value per line.
        assertEquals("52.5200000\n13.4050000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chooseInContextMenu(dialog, R.id.dmd_text_layout, 1001);
        // Sharing starts a chooser, and the shared intent is its EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Shared text keeps the short decimal form, whichever layout the menu came from.
        assertEquals("52.52\n13.405", shared.getStringExtra(Intent.EXTRA_TEXT));

        chooseInContextMenu(dialog, R.id.dmd_text_layout, 1002);
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.google.com/maps/search/?api=1&query=52.52,13.405",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing again takes the coordinates now in the dialog.
        ((EditText) dialog.findViewById(R.id.input_lat)).setText("48.85");
        chooseInContextMenu(dialog, R.id.lat_lon_text_layout, 1001);
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share reads the dialog's current field text, not the fix.
        assertEquals("48.85\n13.405", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCoordinatesViewSwitchIsKept() {
        start();
        AlertDialog dialog = openAddDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dmd_text_layout).getVisibility());

        ((AppCompatSpinner) dialog.findViewById(R.id.units_spinner)).setSelection(1);
        idle();
        // Spinner item 1 switches the dialog to the decimal layout.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lat_lon_text_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dmd_text_layout).getVisibility());
        press(DialogInterface.BUTTON_NEGATIVE);

        dialog = openAddDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lat_lon_text_layout).getVisibility());
        // The choice was stored as coordinates_view_type even though the dialog was cancelled, so
        // the next dialog opens the same way.
        assertEquals(1, AppPrefs.getPrefs(app).getInt("coordinates_view_type", 0));
    }

    @Test
    public void thePointPickedOnTheMapComesBackIntoTheDialog() {
        start();
        AlertDialog dialog = openAddDialog();
        dialog.findViewById(R.id.picker_from_map).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlacePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.intent.getIntExtra("lat_format", -1));
        // Only the low 16 bits are compared, since a fragment's request code reaches the activity
        // with more bits set above them.
        assertEquals(1001, started.requestCode & 0xffff);

        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, started.intent).setup().get();
        idle();
        View map = picker.findViewById(R.id.place_picker_map);
        long now = SystemClock.uptimeMillis();
        // A tap three quarters across and a quarter down lies north-east of the map's centre, and
        // the test expects both values to be positive.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() * 0.75f, map.getHeight() * 0.25f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() * 0.75f, map.getHeight() * 0.25f, 0));
        // Shown as the pages show degrees, minutes and seconds.
        assertTrue(((TextView) picker.findViewById(R.id.picked_text)).getText().toString()
                .matches("\\d+°\\d+'[\\d.]+\"N, \\d+°\\d+'[\\d.]+\"E"));
        picker.findViewById(R.id.pick_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        double lat = result.getDoubleExtra(PlacePickerActivity.EXTRA_LATITUDE, 0);
        double lon = result.getDoubleExtra(PlacePickerActivity.EXTRA_LONGITUDE, 0);
        assertTrue(lat > 0 && lon > 0);

        // Hands the picker's result back to MainActivity as if the picker had returned.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();

        assertEquals(lat, Double.parseDouble(text(dialog, R.id.input_lat)), 1e-4);
        assertEquals(lon, Double.parseDouble(text(dialog, R.id.input_lon)), 1e-4);
        // A positive latitude from the picker selects north.
        assertTrue(((RadioButton) dialog.findViewById(R.id.north_lat_radio)).isChecked());
    }

    @Test
    public void changesLiveOnAfterARestart() {
        start();
        fix(45.0, 7.0);
        AlertDialog dialog = openAddDialog();
        ((EditText) dialog.findViewById(R.id.input_name)).setText("Camp");
        press(DialogInterface.BUTTON_POSITIVE);
        // The pin is toggled off before the activity is destroyed, so the restart must show Camp
        // both as the target and hidden.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_button).performClick();
        idle();
        controller.pause().stop().destroy();

        start();
        assertEquals(1, list().getAdapter().getItemCount());
        GpsPoint camp = (GpsPoint) page.getListAdapter().getItems().get(0);
        assertEquals("Camp", camp.getName());
        assertEquals(45.0, camp.getLatLng().latitude, 1e-6);
        assertTrue(camp.isTarget());
        assertFalse(camp.isVisible());
    }

    @Test
    public void degreesMinutesSecondsRoundOnceAndKeepTheSide() {
        save("Gate", 10.9999, -0.0001, true, true);
        start();

        chooseInRowMenu(0, R.id.action_edit);
        AlertDialog dialog = dialog();
        // 0.9999 × 60 = 59.994', and 0.994 × 60 = 59.64", shown as 59.6, not carried up to
        // 11°0'0".
        assertEquals("10", text(dialog, R.id.lat_degree_edit));
        assertEquals("59", text(dialog, R.id.lat_minute_edit));
        assertEquals("59.6", text(dialog, R.id.lat_second_edit));
        // -0.0001° is 0.36", shown as 0", yet the side stays west.
        assertTrue(((RadioButton) dialog.findViewById(R.id.west_lon_radio)).isChecked());
        assertEquals(app.getString(R.string.place_longitude) + " [ 0°0'0\"W ]", text(dialog, R.id.lon_input_text));
        press(DialogInterface.BUTTON_POSITIVE);

        // Saving without edits keeps the value within 1e-4 and the longitude negative.
        assertEquals(10.9999, stored().get(0).getLatLng().latitude, 1e-4);
        assertTrue(stored().get(0).getLatLng().longitude < 0);
    }
}
