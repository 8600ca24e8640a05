/*
 * Robolectric tests of MainActivity's start-up. With location granted it starts, takes a simulated
 * GPS fix and exposes it through getLastLocation, hasGpsFix and isGpsActive. Without the
 * permission it asks for it and stays inactive. Further tests send the rate-us broadcasts and
 * check the RATE_US_CANCELED preference, and check that the update check at start leaves the
 * activity running.
 */
package com.rennenia.gpsdata.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.rennenia.applib.utils.InAppUpdateManager;
import com.rennenia.gpsdata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // The permission is granted before the activity is built, because it is checked at start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsRunsTheAdStepAndTakesFixes() {
        MainActivity activity = start();
        // After setup and idle, the loading indicator is gone and no fix is held yet.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
        assertFalse(activity.hasGpsFix());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The fix is delivered through the main looper, so the looper is idled before the activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(52.52, activity.getLastLocation().getLatitude(), 1e-9);
        assertTrue(activity.hasGpsFix());
        assertTrue(activity.isGpsActive());
    }

    @Test
    public void asksForTheLocationPermissionWhenNotGranted() {
        // Denied before the build, so the last permission the activity requests must be fine
        // location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isGpsActive());
    }

    @Test
    public void rateUsAnswersReachMainActivity() {
        MainActivity activity = start();
        SharedPreferences prefs = AppPrefs.getPreferences(activity);
        // Paired by index: round 0 sends dismissed and then rated, round 1 sends cancel and then
        // low rate.
        String[] canceled = {"broadcast_rate_dismissed", "broadcast_rate_us_cancel_clicked"};
        String[] rated = {"broadcast_rate_us_rated_clicked", "broadcast_rate_us_low_rate_clicked"};
        for (int i = 0; i < 2; i++) {
            // setPackage limits each broadcast to the app's own package.
            activity.sendBroadcast(new Intent(canceled[i]).setPackage(activity.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // Each getBoolean default is the opposite of the expected value, so a check passes
            // only if the broadcast actually wrote the key. From the second round on the key
            // starts false, set by the previous rated broadcast.
            assertTrue(canceled[i], prefs.getBoolean("RATE_US_CANCELED", false));
            activity.sendBroadcast(new Intent(rated[i]).setPackage(activity.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(rated[i], prefs.getBoolean("RATE_US_CANCELED", true));
        }
    }

    @Test
    public void updateCheckAtStartLeavesTheAppRunning() {
        MainActivity activity = start();
        assertFalse(activity.isFinishing());
        assertFalse(InAppUpdateManager.getInstance().isUpdateInProgress());
    }
}
