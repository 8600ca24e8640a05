/*
 * Robolectric tests of the second page that check what is actually painted. NATIVE graphics mode
 * lets drawnArea render a view into a bitmap and find where a colour resource lands. setUp grants
 * location and adds a rotation-vector sensor, start writes THEME_TYPE and premium and builds
 * MainActivity, and sendSatellites pushes a GNSS status through the shadow LocationManager and
 * idles so the page redraws from it. The tests then compare bounding boxes of signal, system and
 * line colours on the compass and chart views, and the visibility of the empty-state and
 * premium-only parts.
 */
package app.gpsdata.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import app.ui.MainPagerAdapter;
import lastSpeedTime.SecondPageContract;
import prefs.AppPrefs;

/** Issue 4: the second page (satellites chart and compass) in both page sets, fed by MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatellitesPageTest {
    private Application app;
    /**
     * Kept as a field so compassTurnsWithTheDevice can send its event to the same sensor that
     * setUp registers.
     */
    private final Sensor rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotationSensor);
    }

    private MainActivity start(int themeType, boolean premium) {
        // premium is always written, true or false, so each test knows exactly which value
        // MainActivity reads.
        AppPrefs.getPrefs(app).edit().putInt("THEME_TYPE", themeType).putBoolean("premium", premium).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idles after setup so any work the activity posts at start is done before the test looks
        // at views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private SecondPageContract page(MainActivity activity) {
        return ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getSecondFragment();
    }

    /** GPS 5 (strong, east on the horizon) and GLONASS 70 (weak, south on the horizon); none if empty. */
    private void sendSatellites(boolean empty) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        if (!empty) {
            // After the svid come C/N0, elevation and azimuth, then flags. GPS 5 at 40 dB-Hz,
            // elevation 0 and azimuth 90 is strong, on the eastern horizon, and used in the fix.
            // GLONASS 70 at 5 dB-Hz and azimuth 180 is weak, to the south, and not used.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 0f, 90f, true, true, true, false, 0f, false, 0f);
            builder.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 5f, 0f, 180f, true, true, false, false, 0f, false, 0f);
        }
        // When empty is set, the status holds zero satellites, which drives the page's empty
        // state.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).sendGnssStatus(builder.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the view draws the colour resource, drawn at the given size; null if nowhere. */
    private Rect drawnArea(View view, int width, int height, int colorRes) {
        // The view is measured and laid out at an exact size of its own, so the result does not
        // depend on where it sits in the activity layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The colour resource is resolved to one ARGB value, which every pixel is then compared
        // against.
        int color = app.getResources().getColor(colorRes);
        Rect area = null;
        // Scans columns, then rows, over the whole bitmap. The first matching pixel seeds a 1×1
        // rectangle and each later match stretches it, so the result is the bounding box of all
        // matches, or null if none match.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (near(bitmap.getPixel(x, y), color)) {
                    if (area == null) {
                        area = new Rect(x, y, x + 1, y + 1);
                    } else {
                        area.union(x, y);
                    }
                }
            }
        }
        return area;
    }

    /** The same colour, also where an edge is drawn half over the clear bitmap. */
    private static boolean near(int pixel, int color) {
        // Alpha above 100 excludes the clear background and faint anti-aliased fringes. Red, green
        // and blue may each differ by up to 7, so a pixel 5 off in red still counts but one 8 off
        // does not.
        return Color.alpha(pixel) > 100 && Math.abs(Color.red(pixel) - Color.red(color)) < 8
                && Math.abs(Color.green(pixel) - Color.green(color)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 8;
    }

    @Test
    public void satellitesShowWithSignalAndPositionOnCompassAndChart() {
        MainActivity activity = start(0, true);
        sendSatellites(false);
        View compass = activity.findViewById(R.id.satellitesCompassView);
        // Strong GPS 5 is a green dot at the east edge, weak GLONASS 70 a red dot at the south edge.
        Rect strong = drawnArea(compass, 200, 200, R.color.satellite_signal_good);
        Rect weak = drawnArea(compass, 200, 200, R.color.satellite_signal_bad);
        assertTrue(strong.left > 150 && strong.centerY() > 90 && strong.centerY() < 110);
        // top > 150 puts the red dot at the bottom (south) edge, and a centerX between 90 and 110
        // keeps it centred across.
        assertTrue(weak.top > 150 && weak.centerX() > 90 && weak.centerX() < 110);
        View chart = activity.findViewById(R.id.satellitesChart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        Rect strongBar = drawnArea(chart, 200, 120, R.color.satellite_signal_good);
        Rect weakBar = drawnArea(chart, 200, 120, R.color.satellite_signal_bad);
        // The GPS bar must end before the GLONASS bar starts. The signals are 40 against 5 dB-Hz,
        // eight times as much, and the check only asks for the strong bar to be more than 5 times
        // as tall.
        assertTrue(strongBar.right <= weakBar.left && strongBar.height() > 5 * weakBar.height());
    }

    @Test
    public void noSatellitesShowsEmptyState() {
        MainActivity activity = start(1, true);
        // A first status with satellites hides textView_secondary, so its later return must come
        // from the empty status.
        sendSatellites(false);
        assertEquals(View.GONE, activity.findViewById(R.id.textView_secondary).getVisibility());
        sendSatellites(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_secondary).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.satellitesChart).getVisibility());
        // No green anywhere on the compass means no satellite dot is left over from the earlier
        // status.
        assertTrue(drawnArea(activity.findViewById(R.id.satellitesCompassView), 200, 200, R.color.satellite_signal_good) == null);
    }

    @Test
    public void compassTurnsWithTheDevice() {
        MainActivity activity = start(1, false);
        // Turned 90 degrees clockwise about the vertical: the device heads east (azimuth 90).
        float half = (float) Math.toRadians(-45);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotationSensor)
                        .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build());
        // Read without idling the looper, so the rotation must be set inside the sensor callback.
        // The root turns by −90 and textView_secondary by +90, a net 0 for that text.
        assertEquals(-90f, activity.findViewById(R.id.rootView).getRotation(), 0.5f);
        assertEquals(90f, activity.findViewById(R.id.textView_secondary).getRotation(), 0.5f);
    }

    @Test
    public void settingsDialogShowsSystemsAndKeepsTheChoice() {
        MainActivity activity = start(0, true);
        // The settings action opens a dialog whose checkbox starts unchecked, since no choice is
        // stored yet.
        activity.findViewById(R.id.action_settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        CheckBox checkBox = dialog.findViewById(R.id.checkBox);
        assertFalse(checkBox.isChecked());
        // A click on the checkbox is stored at once under show_satellites_system.
        checkBox.performClick();
        assertTrue(AppPrefs.getPrefs(app).getBoolean("show_satellites_system", false));
        sendSatellites(false);
        // The GLONASS satellite is drawn in its system colour instead of its signal colour.
        View compass = activity.findViewById(R.id.satellitesCompassView);
        assertNotNull(drawnArea(compass, 200, 200, R.color.satellite_system_glonass));
        // GLONASS 70 no longer appears in the red weak-signal colour, because its system colour
        // replaces it.
        assertTrue(drawnArea(compass, 200, 200, R.color.satellite_signal_bad) == null);
        assertNotNull(drawnArea(activity.findViewById(R.id.satellitesChart), 200, 120, R.color.satellite_system_gps));

        // Kept: a new start shows the systems again.
        MainActivity again = start(0, true);
        sendSatellites(false);
        assertNotNull(drawnArea(again.findViewById(R.id.satellitesCompassView), 200, 200, R.color.satellite_system_glonass));
    }

    @Test
    public void premiumPartsStayLockedWithoutPremium() {
        // The system choice is stored before start, so only the missing premium flag can keep it
        // from showing.
        AppPrefs.getPrefs(app).edit().putBoolean("show_satellites_system", true).commit();
        MainActivity activity = start(0, false);
        sendSatellites(false);
        // The chart stays hidden after updates, and the stored system choice is not applied.
        assertEquals(View.GONE, activity.findViewById(R.id.satellitesChart).getVisibility());
        // The weak satellite still shows in red, its signal colour.
        assertNotNull(drawnArea(activity.findViewById(R.id.satellitesCompassView), 200, 200, R.color.satellite_signal_bad));
        activity.findViewById(R.id.action_settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.listView).getVisibility());

        // In page set 1 the locked part is bottom_sheet.
        MainActivity newSet = start(1, false);
        assertEquals(View.GONE, newSet.findViewById(R.id.bottom_sheet).getVisibility());
    }

    @Test
    public void themeReachesTheViewsOfTheNewChartPage() {
        // Theme 1 draws the compass lines in the light colour, and theme 2 in the dark colour.
        MainActivity light = start(1, true);
        assertNotNull(drawnArea(light.findViewById(R.id.satellitesCompassView), 200, 200, R.color.satellites_lines_light));
        MainActivity dark = start(2, true);
        assertNotNull(drawnArea(dark.findViewById(R.id.satellitesCompassView), 200, 200, R.color.satellites_lines_dark));
    }
}
