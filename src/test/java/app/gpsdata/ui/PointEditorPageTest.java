/*
 * Robolectric tests that open MainActivity on a large screen with THEME_TYPE 1, find
 * PointEditorFragment among its fragments, and drive its add, edit, delete, colour, pin, target
 * and map-picker flows. Each test first seeds storage with save(...), then calls start() to build
 * the activity, then feeds GPS fixes through fix(). The dialog helpers read and write fields by id
 * and always call idle() after a click so the main looper delivers the results. Assertions check
 * both the widgets and what stored() reads back, so the on-screen state and the stored state are
 * compared after each step.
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
import android.app.Dialog;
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
import android.widget.EditText;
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
 * The fourth page of the default set (THEME_TYPE 1): PointEditorFragment with its saved points,
 * on a large screen so that the pager shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class PointEditorPageTest {

    /**
     * Shared with SavedPlacesTestSupport through the same Robolectric application; the permission
     * grant and preference written in setUp land here before any activity exists.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so changesLiveOnAfterARestart can pause, stop and destroy the first activity before
     * start() builds a second one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PointEditorFragment page;

    /**
     * Must run before start(), because MainActivity reads THEME_TYPE and the location permission
     * while it is being built; with the permission missing no fix would reach the page.
     */
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppPrefs.getPrefs(app).edit().putInt("THEME_TYPE", 1).commit();
        // The page's database tasks run at once, their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds and resumes a fresh MainActivity, idles so the page's load finishes, then scans the
     * fragment manager for the editor page; if several match, the last one wins.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Reset so that a second call, after a restart, cannot pass the assertion with the
        // fragment of the destroyed activity.
        page = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PointEditorFragment) {
                page = (PointEditorFragment) fragment;
            }
        }
        assertNotNull("page 4 is shown", page);
    }




    /**
     * Accuracy, wall time and elapsed-realtime are all set so the fix looks fresh and usable; only
     * latitude and longitude vary between tests.
     */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // MainActivity asks for a fix at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Valid only after start(), since it reads from the fragment's inflated view.
     */
    private <T extends View> T pageView(int id) {
        return page.getView().findViewById(id);
    }

    private RecyclerView list() {
        return pageView(R.id.targets_list);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the newest dialog, which is the add dialog only because nothing else is opened
     * between the click and the read.
     */
    private Dialog openAddDialog() {
        pageView(R.id.add_button).performClick();
        idle();
        return dialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * setText fires text watchers but not focus changes, so degree, minute and second fields
     * update the decimal field at once while the decimal field itself waits for leave().
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Calls the focus listener directly because setText never moves focus; without it the decimal
     * field is never split into degrees, minutes and seconds.
     */
    private static void leave(Dialog dialog, int id) {
        View field = dialog.findViewById(id);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /**
     * For an ArrayAdapter the item id equals the position, so the tests read 0 as north or east
     * and 1 as south or west.
     */
    private static long hemisphere(Dialog dialog, int id) {
        return ((AppCompatSpinner) dialog.findViewById(id)).getSelectedItemId();
    }

    /**
     * Rows are addressed by adapter position, which depends on the order the page sorts its points
     * in.
     */
    private void chooseInRowMenu(int row, int itemId) {
        SavedPlacesTestSupport.chooseInRowMenu(list(), row, itemId);
    }


    private void chooseInContextMenu(Dialog dialog, int layoutId, int itemId) {
        SavedPlacesTestSupport.chooseInContextMenu(activity, dialog, layoutId, itemId);
    }

    /**
     * Home was saved second yet shows first, so the list is not simply in save order.
     */
    @Test
    public void listsTheSavedPoints() {
        save("Office", 48.85, 2.35, true, false);
        save("Home", 52.52, 13.405, true, true);
        start();

        assertEquals(View.GONE, pageView(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, pageView(R.id.content_layout).getVisibility());
        assertEquals(View.VISIBLE, pageView(R.id.current_point_layout).getVisibility());
        assertEquals(2, list().getAdapter().getItemCount());
        View first = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Home", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * Longitude -0.1278 splits as 0°, 0.1278×60 = 7.668 so 7', then 0.668×60 = 40.08" kept as
     * 40.1"; rebuilding gives 7/60 + 40.1/3600 = 0.1278056, which is why the decimal field does
     * not read -0.1278000.
     */
    @Test
    public void addFillsTheDialogFromTheLastFixAndAnEmptyNameGetsTheDate() {
        start();
        fix(51.5074, -0.1278);
        Dialog dialog = openAddDialog();

        assertEquals(app.getString(R.string.add_point_title), shadowOf(dialog).getTitle().toString());
        // 1 is the west item, chosen from the negative sign, while the degree field holds the
        // unsigned 0.
        assertEquals(1, hemisphere(dialog, R.id.lon_hemisphere_spinner));
        assertEquals("0", text(dialog, R.id.lon_deg_input));
        assertEquals("7", text(dialog, R.id.lon_min_input));
        assertEquals("-0.1278056", text(dialog, R.id.longitude_input));
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        // The name field starts empty with a hint beginning with today's date; saving with the
        // name still empty stores that date-based name.
        assertTrue(((EditText) dialog.findViewById(R.id.point_name_input)).getHint().toString().startsWith(today));

        click(dialog, R.id.options_positive_button);

        assertFalse(dialog.isShowing());
        List<GpsPoint> points = stored();
        assertEquals(1, points.size());
        assertTrue(points.get(0).getName().startsWith(today));
        assertEquals(51.5074, points.get(0).getLatLng().latitude, 1e-4);
        assertEquals(-0.1278, points.get(0).getLatLng().longitude, 1e-4);
        // The first point becomes the target.
        assertTrue(points.get(0).isPrimary());
        // Confirms the list refreshes after the save without a restart.
        assertEquals(1, list().getAdapter().getItemCount());
    }

    /**
     * Typing 48, 51 and 24.0 gives 48 + 51/60 + 24/3600 = 48.8566667, shown with seven decimals.
     */
    @Test
    public void degreesMinutesSecondsAndDecimalStayInStep() {
        start();
        Dialog dialog = openAddDialog();

        type(dialog, R.id.lat_deg_input, "48");
        type(dialog, R.id.lat_min_input, "51");
        type(dialog, R.id.lat_sec_input, "24.0");
        assertEquals("48.8566667", text(dialog, R.id.latitude_input));

        // -2.5 becomes hemisphere 1, 2° and 0.5×60 = 30', and the decimal is rewritten as
        // -2.5000000.
        type(dialog, R.id.longitude_input, "-2.5");
        leave(dialog, R.id.longitude_input);
        assertEquals(1, hemisphere(dialog, R.id.lon_hemisphere_spinner));
        assertEquals("2", text(dialog, R.id.lon_deg_input));
        assertEquals("30", text(dialog, R.id.lon_min_input));
        assertEquals("-2.5000000", text(dialog, R.id.longitude_input));
    }

    /**
     * -0.5 has integer part 0, so the hemisphere must come from the sign of the whole value, not
     * from the degrees.
     */
    @Test
    public void nearZeroAndAtAMinutesEndTheSplitKeepsTheValue() {
        start();
        Dialog dialog = openAddDialog();

        // Just south of the equator: the south hemisphere, not north.
        type(dialog, R.id.latitude_input, "-0.5");
        leave(dialog, R.id.latitude_input);
        assertEquals(1, hemisphere(dialog, R.id.lat_hemisphere_spinner));
        assertEquals("30", text(dialog, R.id.lat_min_input));
        assertEquals("-0.5000000", text(dialog, R.id.latitude_input));

        // Seconds that round up carry into the minute instead of staying at 59.6 or 60.0.
        type(dialog, R.id.longitude_input, "10.99999");
        leave(dialog, R.id.longitude_input);
        assertEquals("11", text(dialog, R.id.lon_deg_input));
        assertEquals("0", text(dialog, R.id.lon_min_input));
        assertEquals("0.0", text(dialog, R.id.lon_sec_input));
        assertEquals("11.0000000", text(dialog, R.id.longitude_input));
    }

    @Test
    public void aWrongEntryIsRefused() {
        start();
        Dialog dialog = openAddDialog();
        // Every DMS field is filled with a valid 10 first, so the refusal below has a known value
        // to revert to.
        for (int id : new int[]{R.id.lat_deg_input, R.id.lat_min_input, R.id.lat_sec_input,
                R.id.lon_deg_input, R.id.lon_min_input, R.id.lon_sec_input}) {
            type(dialog, id, "10");
        }
        // Out of range: the degree field goes back to what it held.
        type(dialog, R.id.lat_deg_input, "95");
        assertEquals("10", text(dialog, R.id.lat_deg_input));

        // Letters, or a lone minus sign, in the decimal field: saving is refused.
        for (String wrong : new String[]{"1x", "-"}) {
            type(dialog, R.id.latitude_input, wrong);
            click(dialog, R.id.options_positive_button);

            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.latitude_format_error), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(stored().isEmpty());
    }

    /**
     * The label is built from 52.52: 0.52×60 = 31.2 so 31', 0.2×60 = 12", north.
     */
    @Test
    public void editChangesTheStoredPoint() {
        save("Home", 52.52, 13.405, true, true);
        start();

        chooseInRowMenu(0, R.id.action_edit);
        Dialog dialog = dialog();
        assertEquals("Home", text(dialog, R.id.point_name_input));
        assertEquals(app.getString(R.string.latitude_label) + " [ 52°31'12\"N ]", text(dialog, R.id.latitude_label));
        type(dialog, R.id.point_name_input, "Flat");
        click(dialog, R.id.options_positive_button);

        assertFalse(dialog.isShowing());
        assertEquals("Flat", stored().get(0).getName());
        assertEquals(52.52, stored().get(0).getLatLng().latitude, 1e-4);
    }

    /**
     * The confirmation dialog comes before removal, which is why one point is still stored after
     * choosing delete.
     */
    @Test
    public void deleteAsksFirstAndTheDeletedTargetNoLongerCounts() {
        save("Home", 52.52, 13.405, true, true);
        start();

        chooseInRowMenu(0, R.id.action_delete);
        assertEquals(1, stored().size());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(stored().isEmpty());
        assertEquals(0, list().getAdapter().getItemCount());
        fix(52.0, 13.0);
        // With the only target deleted, a new fix must show "-" instead of a distance to it.
        assertEquals("-", ((TextView) pageView(R.id.distance_textview)).getText().toString());
    }

    /**
     * The colour dialog opens over the point dialog; its positive button must be clicked before
     * the point is saved, or the pick would be lost.
     */
    @Test
    public void thePickedColourIsSaved() {
        start();
        fix(10, 20);
        Dialog pointDialog = openAddDialog();
        click(pointDialog, R.id.color_circle);
        AlertDialog colorDialog = (AlertDialog) dialog();
        ((ColorPicker) colorDialog.findViewById(R.id.picker)).setColor(Color.GREEN);
        // Read from the SV bar, because the colour it passes on can differ from the exact
        // Color.GREEN set on the wheel.
        int picked = ((SVBar) colorDialog.findViewById(R.id.svbar)).getColor();
        colorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        click(pointDialog, R.id.options_positive_button);

        // Keeps the test from passing when the stored colour is blueA400 instead of the pick.
        assertNotEquals(app.getResources().getColor(R.color.blueA400), picked);
        assertEquals(picked, stored().get(0).getColor());
    }

    /**
     * placeOnRadar returns null for a point that is not drawn, so the pin button must both hide
     * the point and store it as not visible.
     */
    @Test
    public void thePinShowsOrHidesThePointOnTheRadar() {
        save("Home", 52.52, 13.405, true, true);
        start();
        fix(52.5, 13.4);
        RadarView radar = pageView(R.id.polar_radar_view);
        GpsPoint home = (GpsPoint) page.getListAdapter().getItems().get(0);
        assertNotNull(radar.placeOnRadar(home));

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
        // The list order is not assumed; the row holding Home is found first, then confirmed as
        // the target.
        int home = ((GpsPoint) page.getListAdapter().getItems().get(1)).getName().equals("Home") ? 1 : 0;

        chooseInRowMenu(home, R.id.action_confirm);

        List<GpsPoint> points = stored();
        assertEquals("Home", points.get(0).getName());
        assertTrue(points.get(0).isPrimary());
        assertFalse(points.get(1).isPrimary());

        // Home lies 0.1° east at latitude 52.52, about 0.1 × 111.3 km × cos 52.52° ≈ 6.77 km, so
        // polar[0] is about 6772 m with a bearing near 90°.
        fix(52.52, 13.305);
        String distance = ((TextView) pageView(R.id.distance_textview)).getText().toString();
        assertTrue(distance, distance.startsWith("6"));
        RadarView radar = pageView(R.id.polar_radar_view);
        float[] polar = radar.placeOnRadar(page.getListAdapter().getItems().get(0));
        assertEquals(6772, polar[0], 20);
        assertEquals(90, polar[1], 1);

        // Now 0.1° north of Home on the same meridian, so the bearing flips to about ±180° and the
        // shown distance changes.
        fix(52.62, 13.405);
        polar = radar.placeOnRadar(page.getListAdapter().getItems().get(0));
        assertEquals(180, Math.abs(polar[1]), 1);
        assertNotEquals(distance, ((TextView) pageView(R.id.distance_textview)).getText().toString());
    }

    @Test
    public void coordinatesCanBeCopiedAndShared() {
        start();
        fix(52.52, 13.405);
        Dialog dialog = openAddDialog();

        chooseInContextMenu(dialog, R.id.coordinates_layout_numbers, 1000);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // 13.405 splits as 13°, 0.405×60 = 24.3 so 24', 0.3×60 = 18.0".
        assertEquals("52° 31' 12.0''\n13° 24' 18.0''", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chooseInContextMenu(dialog, R.id.coordinates_layout_numbers, 1001);
        // The started intent is a chooser, so the share text sits in the intent it wraps under
        // EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("52.52\n13.405", shared.getStringExtra(Intent.EXTRA_TEXT));

        chooseInContextMenu(dialog, R.id.coordinates_layout_text, 1002);
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.google.com/maps/search/?api=1&query=52.52,13.405",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Selection 1 swaps the numeric layout for the text layout and is written to the
     * coordinates_view_type preference, so the next dialog opens in the same view.
     */
    @Test
    public void theCoordinatesViewSwitchIsKept() {
        start();
        Dialog dialog = openAddDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.coordinates_layout_numbers).getVisibility());

        ((AppCompatSpinner) dialog.findViewById(R.id.geo_spinner)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.coordinates_layout_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.coordinates_layout_numbers).getVisibility());
        dialog.dismiss();

        dialog = openAddDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.coordinates_layout_text).getVisibility());
        assertEquals(1, AppPrefs.getPrefs(app).getInt("coordinates_view_type", 0));
    }

    /**
     * Masking keeps the lower 16 bits, where the fragment's own request code sits inside the
     * activity-level code.
     */
    @Test
    public void thePointPickedOnTheMapComesBackIntoTheDialog() {
        start();
        Dialog dialog = openAddDialog();
        click(dialog, R.id.designate_point_layout);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlacePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.intent.getIntExtra("lat_format", -1));
        assertEquals(1001, started.requestCode & 0xffff);

        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, started.intent).setup().get();
        idle();
        View map = picker.findViewById(R.id.place_picker_map);
        long now = SystemClock.uptimeMillis();
        // A down and up pair at the same spot is dispatched as a tap on the map; the test only
        // needs both picked coordinates to be positive.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() * 0.75f, map.getHeight() * 0.25f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() * 0.75f, map.getHeight() * 0.25f, 0));
        picker.findViewById(R.id.pick_button).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        double lat = result.getDoubleExtra(PlacePickerActivity.EXTRA_LATITUDE, 0);
        double lon = result.getDoubleExtra(PlacePickerActivity.EXTRA_LONGITUDE, 0);
        assertTrue(lat > 0 && lon > 0);

        // Delivers the picker's result to the still-open add dialog through the activity, just as
        // a real return from the picker would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();

        assertEquals(lat, Double.parseDouble(text(dialog, R.id.latitude_input)), 1e-4);
        assertEquals(lon, Double.parseDouble(text(dialog, R.id.longitude_input)), 1e-4);
        // A positive latitude selects item 0, and the degree field holds the truncated integer
        // part.
        assertEquals(0, hemisphere(dialog, R.id.lat_hemisphere_spinner));
        assertEquals(String.valueOf((int) lat), text(dialog, R.id.lat_deg_input));
    }

    @Test
    public void changesLiveOnAfterARestart() {
        start();
        fix(45.0, 7.0);
        Dialog dialog = openAddDialog();
        type(dialog, R.id.point_name_input, "Camp");
        click(dialog, R.id.options_positive_button);
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_button).performClick();
        idle();
        controller.pause().stop().destroy();

        start();
        assertEquals(1, list().getAdapter().getItemCount());
        GpsPoint camp = (GpsPoint) page.getListAdapter().getItems().get(0);
        assertEquals("Camp", camp.getName());
        assertEquals(45.0, camp.getLatLng().latitude, 1e-6);
        assertTrue(camp.isPrimary());
        assertFalse(camp.isVisible());
    }
}
