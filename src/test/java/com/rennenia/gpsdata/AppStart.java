/*
 * A runnable harness rather than a check. It starts MainActivity with location granted, feeds GPS
 * fixes read from a system property, then renders the whole window into a PNG file. Each fix is
 * sent only after the main looper clock has moved one second on. The screenshot is drawn after the
 * last fix has been handled.
 */
package com.rennenia.gpsdata;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.rennenia.gpsdata.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host: GpsApp and MainActivity as the manifest makes them. Feeds
 * the GPS fixes of -Dfixes="lat,lon;lat,lon" and writes a screenshot to -Dscreenshot=FILE.
 * Run: mvn test -Dtest=AppStart -Dfixes="52.52,13.405" -Dscreenshot=screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        // The property is split at ';' into fixes, and each fix at ',' into latitude and
        // longitude. Spaces around the numbers are trimmed, and a fix without a comma, or with
        // something that is not a number, fails the run. By default there is a single point.
        for (String fix : System.getProperty("fixes", "52.520008,13.404954").split(";")) {
            String[] latLon = fix.split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(latLon[0].trim()));
            location.setLongitude(Double.parseDouble(latLon[1].trim()));
            location.setAltitude(34);
            location.setAccuracy(4);
            // MainActivity asks for a fix at most every second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The time and elapsed realtime are taken after the clock moves, so each fix is newer
            // than the one before it.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // The screen of 411×891 dp at xxhdpi, 3 px per dp, is 1233×2673 pixels. The bitmap takes
        // the decor view's own laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative file name lands in the working directory of the test run.
        String file = System.getProperty("screenshot", "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot written to " + file);
    }
}
