/*
 * Robolectric tests that drive MainActivity with a chosen theme set and simulated GPS fixes, then
 * read the third page's map, text views and scale bar, and also check MapsActivity's full map.
 * start stores THEME_TYPE before building the activity, so it picks the page set. fix waits a
 * second, stamps the location and hands it to the LocationManager shadow, then drains the main
 * looper so the page has updated before the asserts. Preferences stay set within a test, so later
 * starts see earlier writes.
 */
package app.gpsdata.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.activities.MapsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.MainPagerAdapter;
import lastSpeedTime.MapBaseFragment;
import prefs.AppPrefs;
import widgets.ScaleBarView;

/** Issue 5: the third page (SunMapFragment / MapInfoFragment) and MapsActivity, fed by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
    private Application app;

    /** A Geocoder whose answer the test sets (Robolectric's own answers per Geocoder instance). */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so the list a test sets is what every Geocoder in the app returns until the test
         * changes it.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the same list object, so an Address changed after it was set is seen by the
            // next lookup.
            return answer;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so MainActivity sees the permission from its first
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private MainActivity start(int themeType) {
        // commit writes at once, so MainActivity reads the new theme as it is built.
        AppPrefs.getPrefs(app).edit().putInt("THEME_TYPE", themeType).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the pages attach their maps 500 ms after their views
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private MapBaseFragment page(MainActivity activity) {
        // Taken from the pager's own adapter, so it is the fragment MainActivity feeds, whichever
        // set is shown.
        return ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getThirdFragment();
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // MainActivity asks for a fix at most every second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Stamped after the wait, so the fix is current by both the wall clock and the elapsed
        // clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the queued delivery so the page has handled the fix before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String sunrise(double lat, double lon) {
        // The expected sunrise for today in the default time zone, the form in which the page text
        // is compared.
        return new SunriseSunsetCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(lat, lon),
                TimeZone.getDefault()).getOfficialSunriseForDate(Calendar.getInstance());
    }

    private static void assertAt(CameraPosition camera, double lat, double lon) {
        // 1e-6 degrees is about 0.11 m of latitude.
        assertEquals(lat, camera.target.latitude, 1e-6);
        assertEquals(lon, camera.target.longitude, 1e-6);
    }

    @Test
    public void mapMovesToTheFix() {
        MainActivity activity = start(1);
        fix(-33.8568, 151.2153);
        assertAt(page(activity).getMap().getCameraPosition(), -33.8568, 151.2153);

        // A second start in the same test shows the other set, with its own third page.
        activity = start(0);
        fix(48.8566, 2.3522);
        CameraPosition camera = page(activity).getMap().getCameraPosition();
        assertAt(camera, 48.8566, 2.3522);
        // On this set the map keeps zoom 3 after moving to the fix.
        assertEquals(3f, camera.zoom, 0f);
    }

    @Test
    public void sunTimesAndCoordinatesFollowTheFix() {
        MainActivity activity = start(1);
        fix(48.8566, 2.3522);
        assertEquals(sunrise(48.8566, 2.3522), text(activity, R.id.sunrise));
        // Only the form of the sunset is checked: two digits, a colon, two digits.
        assertTrue(text(activity, R.id.sunset).matches("\\d\\d:\\d\\d"));
        assertTrue(text(activity, R.id.latitudeValue).endsWith("N"));
        fix(40.7128, -74.006);
        assertEquals(sunrise(40.7128, -74.006), text(activity, R.id.sunrise));
        // A negative longitude gets W.
        assertTrue(text(activity, R.id.longitudeValue).endsWith("W"));
    }

    @Test
    public void sunMapKeepsTheSunTimesOfTheFirstFix() {
        MainActivity activity = start(0);
        fix(48.8566, 2.3522);
        fix(40.7128, -74.006);
        // The second fix moves the position, but this set still shows the sunrise of the first.
        assertEquals(sunrise(48.8566, 2.3522), text(activity, R.id.sunriseView));
    }

    @Test
    public void sunMapClockStopsWithThePage() {
        AppPrefs.getPrefs(app).edit().putInt("THEME_TYPE", 0).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView clock = controller.get().findViewById(R.id.localTimeView);
        // The clock view is kept after destroy; clearing it and waiting 2 s shows that nothing
        // updates it once the activity is gone.
        controller.pause().stop().destroy();
        clock.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", clock.getText().toString());
    }

    private void waitForAddress(MainActivity activity, int id, String old) throws InterruptedException {
        // Polls at most 100 times with 10 ms sleeps, about a second, and stops as soon as the text
        // changes. Sleeping lets work outside the main looper finish, and idle then runs whatever
        // it posted back.
        for (int i = 0; i < 100 && text(activity, id).equals(old); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void addressIsShownAndRetriedUntilAnswered() throws InterruptedException {
        MainActivity activity = start(1);
        AnsweringGeocoder.answer = new ArrayList<>();
        fix(48.8566, 2.3522);
        waitForAddress(activity, R.id.addressValue, "-");
        // With an empty answer nothing is shown, so the loop runs out and "-" stays.
        assertEquals("-", text(activity, R.id.addressValue));

        Address address = new Address(Locale.US);
        address.setAddressLine(0, "5 Avenue Anatole France, 75007 Paris, France");
        AnsweringGeocoder.answer = Collections.singletonList(address);
        // A fix at a new place brings another lookup, which now gets an answer.
        fix(48.8584, 2.2945);
        waitForAddress(activity, R.id.addressValue, "-");
        // The first address line is split at its commas and only the first two parts are kept, so
        // "France" is dropped and the second part keeps its leading space.
        assertEquals("5 Avenue Anatole France\n 75007 Paris", text(activity, R.id.addressValue));

        // shown addresses are looked up again only after 30 s
        address.setAddressLine(0, "Elsewhere");
        fix(48.86, 2.3);
        waitForAddress(activity, R.id.addressValue, "5 Avenue Anatole France\n 75007 Paris");
        // The loop waits out its full second, and the old text must still be there.
        assertEquals("5 Avenue Anatole France\n 75007 Paris", text(activity, R.id.addressValue));
    }

    @Test
    public void mapTypeAndStyleCanBeSwitched() {
        MainActivity activity = start(1);
        GoogleMap map = page(activity).getMap();
        activity.findViewById(R.id.hybridMap).performClick();
        // One click sets the map type, colours the hybrid label blue and hides the terrain
        // indicator.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(Color.BLUE, ((TextView) activity.findViewById(R.id.labelHybrid)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.indicatorTerrain).getVisibility());

        // the dark set's small map is black and white
        assertTrue(page(start(0)).getMap().getMapStyle().getJson().contains("saturation"));

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The full map is read through mapOf once the activity has idled.
        GoogleMap full = mapOf(maps);
        shadowOf(maps).clickMenuItem(R.id.action_style_night);
        // Each menu item replaces the style JSON, checked here by a marker string it contains.
        assertTrue(full.getMapStyle().getJson().contains("#242f3e"));
        shadowOf(maps).clickMenuItem(R.id.action_style_black_white);
        assertTrue(full.getMapStyle().getJson().contains("saturation"));
        shadowOf(maps).clickMenuItem(R.id.action_map_satellite);
        // The satellite item changes the map type, not the style.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, full.getMapType());
    }

    @Test
    public void storedHybridTypeShowsHybrid() {
        // A stored map_type of 2 comes up as hybrid, both on the map and in its indicator.
        AppPrefs.getPrefs(app).edit().putInt("map_type", 2).commit();
        MainActivity activity = start(1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, page(activity).getMap().getMapType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicatorHybrid).getVisibility());
    }

    private ScaleBarView scaleBar(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.mapsLayout);
        // Searches only the direct children of mapsLayout and gives null if there is no bar, which
        // assertNotNull then reports.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ScaleBarView) {
                return (ScaleBarView) layout.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void scaleBarFollowsTheZoom() {
        MainActivity activity = start(1);
        ScaleBarView bar = scaleBar(activity);
        assertNotNull(bar);
        GoogleMap map = page(activity).getMap();
        // getScaleText reads the camera directly, so each label matches the zoom just set. At the
        // equator, zoom 18 is about 0.6 m per dp, a bar of about 60 m, so metres; zoom 8 is about
        // 611 m per dp, about 61 km, so kilometres.
        map.animateCamera(CameraUpdateFactory.zoomTo(18));
        String near = bar.getScaleText();
        map.animateCamera(CameraUpdateFactory.zoomTo(8));
        String far = bar.getScaleText();
        assertTrue(near, near.endsWith(" m"));
        assertTrue(far, far.endsWith(" km"));
        // the zoom is kept for the next start
        assertEquals(8f, AppPrefs.getPrefs(app).getFloat("map_zoom", 0), 0f);

        // Imperial units and the stored zoom of 8 carry over into the new start, where the bar
        // spans tens of miles, so the unit is mi.
        AppPrefs.getPrefs(app).edit().putInt("distance_units", 1).commit();
        String imperial = scaleBar(start(1)).getScaleText();
        assertTrue(imperial, imperial.endsWith(" mi"));
    }

    private GoogleMap mapOf(MapsActivity maps) {
        // A one-element array lets the callback hand the map out, and idle runs the callback
        // before it is read.
        final GoogleMap[] result = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        result[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void mapButtonOpensMapsActivityShowingTheMap() {
        MainActivity activity = start(0);
        // The click only starts an intent, so the test builds MapsActivity from that intent
        // itself.
        activity.findViewById(R.id.mapButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(maps.getSupportFragmentManager().findFragmentById(R.id.map).getView());
        fix(51.5074, -0.1278);
        // A fix delivered while MapsActivity runs moves its own map to the point.
        assertAt(mapOf(maps).getCameraPosition(), 51.5074, -0.1278);
    }

    private int color(int res) {
        return app.getResources().getColor(res);
    }

    private int textColor(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void looksFollowTheTheme() {
        // Set 0 colours the sun times with sunHours.
        assertEquals(color(R.color.sunHours), textColor(start(0), R.id.sunriseView));

        MainActivity light = start(1);
        // The light set gives the bottom sheet a plain colour drawable with the light sheet
        // colour.
        assertEquals(color(R.color.maps_sheet_light),
                ((ColorDrawable) light.findViewById(R.id.bottomSheet).getBackground()).getColor());
        assertEquals(color(R.color.maps_text_light), textColor(light, R.id.sunrise));

        // Set 2 shares the dark sheet colour but draws sunrise in map_background_color.
        MainActivity amoled = start(2);
        assertEquals(color(R.color.maps_sheet_dark),
                ((ColorDrawable) amoled.findViewById(R.id.bottomSheet).getBackground()).getColor());
        assertEquals(color(R.color.map_background_color), textColor(amoled, R.id.sunrise));
    }

    @Test
    @Config(qualifiers = "large")
    public void normalScreenColoursTheSunHours() {
        // With the large qualifier, the sunrise text gets the normal-screen colour.
        assertEquals(color(R.color.tc_text_normal_screen), textColor(start(1), R.id.sunrise));
    }
}
