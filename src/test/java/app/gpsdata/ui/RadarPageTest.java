/*
 * Robolectric tests of the first page. Each test writes THEME_TYPE, the coordinate format,
 * show_sensors and sometimes premium into AppPrefs, adds fake device sensors, then builds
 * MainActivity so it reads all of these when it is created. feedFix then pushes one location, one
 * GNSS status and one rotation reading through the shadow LocationManager and SensorManager. The
 * tests read back TextViews, visibilities, text colours, dialogs and started intents. start must
 * run before any other helper, because feedFix, sendSensor and the view readers all go through the
 * activity field it sets.
 */
package app.gpsdata.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Locale;

import prefs.AppPrefs;

/** The first page, RadarFixFragment (THEME_TYPE 0) and GpsRadarFragment (1 to 3), in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RadarPageTest {

    private MainActivity activity;

    /** Starts MainActivity in the page set of theme, with the given device sensors. */
    private void start(int theme, boolean premium, String coordinateType, int... sensorTypes) {
        Application app = RuntimeEnvironment.getApplication();
        // Preferences and sensors are set before the activity is built, because the page set and
        // the sensor rows are chosen when it starts.
        AppPrefs.getPrefs(app).edit().putInt("THEME_TYPE", theme).putBoolean("show_sensors", true)
                .putString("coordinate_types_prefs", coordinateType).commit();
        // Without premium the flag is left unwritten rather than written as false.
        if (premium) {
            AppPrefs.getPrefs(app).edit().putBoolean("premium", true).commit();
        }
        // Each listed type becomes a device sensor that getDefaultSensor can return. With none
        // listed the device has no sensors, which the no-fix and sensor-area tests rely on.
        for (int type : sensorTypes) {
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(type));
        }
        // Granted before setup, so MainActivity finds the permission already held when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A fix 1.5 s old, a GNSS status with 2 of 3 satellites used, and the device facing east. */
    private long feedFix() {
        // The fix is backdated by 1500 ms, so the age text starts with "1 s". The millisecond part
        // depends on how long the test runs, which is why the age is checked with a regex.
        long time = System.currentTimeMillis() - 1500;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.2297);
        location.setLongitude(21.0122);
        location.setAltitude(110.4);
        location.setAccuracy(3f);
        location.setSpeed(10f);
        location.setTime(time);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(location);
        // Only satellites 1 and 2 have usedInFix, the eighth argument, set to true; this is where
        // the "2/3" readings come from.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40f, 50f, 10f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 35f, 30f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 20f, 10f, 200f, true, true, false, false, 0f, false, 0f)
                .build();
        shadowOf(locationManager).sendGnssStatus(status);
        // Turned by -90° about the screen axis: the top of the device points east.
        sendSensor(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, (float) -Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4));
        return time;
    }

    /**
     * Sends one reading to every registered listener of the device's default sensor of that type,
     * then idles the main looper so UI work posted by the listener is done before any assertion.
     * The type must be one passed to start, or getDefaultSensor finds no sensor.
     */
    private void sendSensor(int type, float... values) {
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void gpsRadarPageShowsTheFix() {
        start(1, false, "0", Sensor.TYPE_ROTATION_VECTOR);
        long time = feedFix();

        // 52.2297° is 52° plus 0.2297 × 60 = 13.782', that is 13' plus 0.782 × 60 = 46.92".
        // Likewise 21.0122° gives 0.732', so 0' and 43.92".
        assertEquals("52°13'46.92\"N", text(R.id.latitudeRadarValue));
        assertEquals("21°0'43.92\"E", text(R.id.longitudeRadarValue));
        assertEquals("110 m ASL", text(R.id.altitudeTextValue));
        assertEquals("2/3", text(R.id.fixedRadarValue));
        assertEquals("3,0 m", text(R.id.accuracyRadarValue));
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals("36,0 km/h", text(R.id.speedRadarValue));
        assertEquals("E", text(R.id.bearingTextValue));
        assertEquals("90°", text(R.id.pressureText));
        // The heading of 90° shows as a compass image rotation of 270°, that is 360 − 90.
        assertEquals(270f, activity.findViewById(R.id.compassImg).getRotation(), 0.5f);
        assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.US).format(time), text(R.id.timeRadarValue));
        assertTrue(text(R.id.elapsedRadarValue), text(R.id.elapsedRadarValue).matches("1 s \\d{3} ms"));
        // Once a fix is in, the value takes the activeSensor colour; the no-fix test expects
        // inactiveSensor instead.
        assertEquals(activity.getColor(R.color.activeSensor), ((TextView) activity.findViewById(R.id.latitudeRadarValue)).getCurrentTextColor());
    }

    @Test
    public void radarFixPageShowsTheFixInDecimalDegrees() {
        // Theme 0 selects RadarFixFragment, and coordinate type "1" selects decimal degrees, shown
        // with seven decimals.
        start(0, false, "1", Sensor.TYPE_ROTATION_VECTOR);
        long time = feedFix();

        assertEquals("52.2297000", text(R.id.latitude_value));
        assertEquals("21.0122000", text(R.id.longitude_value));
        assertEquals("2/3", text(R.id.satellites_info));
        assertEquals("E 90°", text(R.id.bearing_value));
        assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.US).format(time), text(R.id.fixtime_value));
        assertTrue(text(R.id.age_value).matches("1 s \\d{3} ms"));
        // Unlike GpsRadarFragment, this page keeps colorOnSurface after a fix arrives.
        assertEquals(activity.getColor(R.color.colorOnSurface), ((TextView) activity.findViewById(R.id.latitude_value)).getCurrentTextColor());
    }

    @Test
    public void withoutAFixThePageShowsItsNoFixValues() {
        // No sensors and no feedFix, so the page stays in its no-fix state.
        start(1, false, "0");

        assertEquals("-", text(R.id.fixedRadarValue));
        assertEquals("-:-:-", text(R.id.timeRadarValue));
        assertEquals("-/-/-", text(R.id.dateRadarValue));
        assertEquals(activity.getColor(R.color.inactiveSensor), ((TextView) activity.findViewById(R.id.speedRadarValue)).getCurrentTextColor());
    }

    @Test
    public void coordinatesMenuCopiesSharesAndLinksToGoogleMaps() {
        start(0, false, "1", Sensor.TYPE_ROTATION_VECTOR);
        feedFix();
        // A long press on the coordinates opens a three-item list dialog: item 0 copies and item 2
        // shares.
        activity.findViewById(R.id.coordinates_area).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, items.getAdapter().getCount());

        items.performItemClick(null, 0, 0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The copy is the two decimal-degree strings as displayed, joined by a newline.
        assertEquals("52.2297000\n21.0122000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The menu is opened again for the next choice, and the newest dialog is the one used.
        activity.findViewById(R.id.coordinates_area).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        // Sharing starts a chooser, and the ACTION_SEND intent it offers is carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The link carries the raw coordinates 52.2297 and 21.0122, not the seven-decimal display
        // text.
        assertEquals("https://www.google.com/maps/search/?api=1&query=52.2297,21.0122", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sensorHelpDialogsOpen() {
        start(0, false, "0");
        // temperature_button opens an androidx AlertDialog whose message is the dp_info string.
        activity.findViewById(R.id.temperature_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dp_info), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sensorRowsFollowTheDeviceSensorsWithPremium() {
        // Only an air temperature sensor: its row stays, the rows of the missing ones go.
        start(0, true, "0", Sensor.TYPE_AMBIENT_TEMPERATURE);
        // A temperature reading of 21.5 is expected to show as "21 °C" in humidity_value on this
        // page.
        sendSensor(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);

        assertEquals(View.VISIBLE, visibility(R.id.sensors_area));
        assertEquals(View.VISIBLE, visibility(R.id.temperature_extra_area));
        assertEquals("21 °C", text(R.id.humidity_value));
        assertEquals(View.GONE, visibility(R.id.temperature_row));
        assertEquals(View.GONE, visibility(R.id.dp_row));
        assertEquals(View.GONE, visibility(R.id.pressure_extra_area));
    }

    @Test
    public void sensorAreaGoesWithoutAnySensorWithPremium() {
        start(0, true, "0");

        // With premium but no sensor at all, the whole sensors area is gone.
        assertEquals(View.GONE, visibility(R.id.sensors_area));
    }

    @Test
    public void sensorPanelStaysLockedWithoutPremium() {
        // Theme 1 without premium: even with pressure and temperature sensors present, the card's
        // header and body stay gone.
        start(1, false, "0", Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE);

        assertEquals(View.GONE, visibility(R.id.cardSensorsInner));
        assertEquals(View.GONE, visibility(R.id.cardSensorsHeader));
    }
}
