/*
 * Robolectric tests that a choice made in SettingsActivity takes effect there and in a
 * MainActivity built afterwards. The choices covered are units, premium-only items, theme,
 * language and window flags. choose stands in for the list dialog: it calls the preference's
 * change listener and stores the value only if the listener agrees, so listeners run as in real
 * use. A MainActivity is then built or resumed, and its views, window flags or first page are
 * read. The default locale is restored after each test because it is static and would outlive one
 * test.
 */
package com.rennenia.gpsdata.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.viewpager.widget.ViewPager;

import com.rennenia.gpsdata.GpsApp;
import com.rennenia.gpsdata.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Locale;

import app.display.UnitFormatter;
import app.gpsdata.ui.GpsRadarFragment;
import app.gpsdata.ui.RadarFixFragment;
import app.gpsdata.ui.SettingsFragment;
import app.ui.MainPagerAdapter;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The items shown only when the premium flag is set.
     */
    private static final String[] PREMIUM_KEYS = {"pressure_units_prefs", "temperature_units_prefs",
            "show_username", "show_sensors", "show_satellites_system"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is made, before the test changes the default.
     */
    private final Locale startLocale = Locale.getDefault();

    @Before
    public void grantLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // UnitFormatter keeps the SharedPreferences of the test that first used it; each test has
        // its own.
        Field instance = UnitFormatter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
    }

    private static SettingsFragment fragment(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** What the list dialog does with the picked entry. */
    private static void choose(SettingsActivity activity, String key, String value) {
        ListPreference pref = fragment(activity).findPreference(key);
        // A change listener that returns false leaves the stored value as it was.
        if (pref.callChangeListener(value)) {
            pref.setValue(value);
        }
    }

    private static CharSequence summary(SettingsActivity activity, String key) {
        return fragment(activity).findPreference(key).getSummary();
    }

    private static Fragment firstPage(MainActivity activity) {
        // Page 0 of the adapter; its fragment class shows which page set MainActivity chose.
        return ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unitsChosenInSettingsShowOnThePages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Speed "1" and coordinate type "1" are stored before MainActivity starts, so it reads
        // them when it is created.
        choose(settings, "speed_units_prefs", "1");
        choose(settings, "coordinate_types_prefs", "1");
        assertEquals(settings.getString(R.string.decimal_degrees), summary(settings, "coordinate_types_prefs"));
        for (String key : new String[]{"pressure_units_prefs", "temperature_units_prefs"}) {
            // Without premium the pressure and temperature unit lists are hidden.
            assertFalse(key, fragment(settings).findPreference(key).isVisible());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2296756);
        fix.setLongitude(21.0122287);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();

        assertTrue(((TextView) main.findViewById(R.id.speedRadarValue)).getText().toString()
                .endsWith(main.getString(R.string.speed_mph)));
        // Decimal degrees show the latitude with all seven decimals as fed.
        assertEquals("52.2296756", ((TextView) main.findViewById(R.id.latitudeRadarValue)).getText().toString());
    }

    @Test
    public void premiumItemsFollowThePremiumFlag() {
        SettingsActivity free = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : PREMIUM_KEYS) {
            assertFalse(key, fragment(free).findPreference(key).isVisible());
        }

        // The flag is read when the settings screen is built, so a new SettingsActivity is started
        // to see it.
        AppPrefs.getPrefs(app).edit().putBoolean("premium", true).commit();
        SettingsActivity premium = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : PREMIUM_KEYS) {
            assertTrue(key, fragment(premium).findPreference(key).isVisible());
        }
        // The labels name the units UnitFormatter shows for each value.
        choose(premium, "pressure_units_prefs", "1");
        assertEquals(premium.getString(R.string.settings_millimeter_of_mercury), summary(premium, "pressure_units_prefs"));
        choose(premium, "temperature_units_prefs", "1");
        assertEquals(premium.getString(R.string.settings_fahrenheit), summary(premium, "temperature_units_prefs"));
    }

    @Test
    public void themeRecoloursSettingsAndMainActivityShowsTheMatchingPageSet() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no theme stored, MainActivity shows the GpsRadarFragment page set.
        assertTrue(firstPage(main.get()) instanceof GpsRadarFragment);
        // Paused, as when the user leaves for Settings, so the later resume can react to the
        // change.
        main.pause();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The list value is the string "0", while THEME_TYPE is stored as the int 0. getInt's
        // default of 1 makes a missing write fail the check.
        choose(settings.get(), "themes_prefs", "0");
        idle();
        SettingsActivity dark = settings.get();
        assertEquals(0, AppPrefs.getPrefs(app).getInt("THEME_TYPE", 1));
        assertEquals(dark.getString(R.string.settings_theme_dark), summary(dark, "themes_prefs"));
        // The list and the window background take the dark primary colours at once.
        assertEquals(dark.getColor(R.color.gpsdata_dark_primary),
                ((ColorDrawable) fragment(dark).getListView().getBackground()).getColor());
        assertEquals(dark.getColor(R.color.gpsdata_dark_primary_dark),
                ((ColorDrawable) dark.getWindow().getDecorView().getBackground()).getColor());

        main.resume();
        idle();
        // MainActivity comes back in the new theme: made again, or started anew.
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        // Either way, the resulting activity must show the RadarFixFragment page set of theme 0.
        MainActivity back = restart == null ? main.get()
                : Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(firstPage(back) instanceof RadarFixFragment);
    }

    @Test
    public void languageAppliesInSettingsAndAtTheNextStart() {
        // The device speaks German; the app holds English strings and English is chosen.
        Locale.setDefault(Locale.GERMANY);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        choose(settings.get(), "locale", "en");
        // The choice is stored as "en" and applied to this activity's resources at once.
        assertEquals("en", AppPrefs.getLocale(app));
        assertEquals("en", settings.get().getResources().getConfiguration().locale.getLanguage());
        idle();
        // After idling, the summary names the chosen language.
        assertEquals("English", summary(settings.get(), "locale"));

        // The default is set to German again, so the next check passes only if applyLocale
        // reapplies the stored "en".
        Locale.setDefault(Locale.GERMANY);
        ((GpsApp) app).applyLocale();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void hideStatusBarAndKeepScreenOnApplyInSettingsAndMainActivity() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each click toggles a switch that starts off, which turns both options on.
        fragment(settings).findPreference("hide_status_bar").performClick();
        fragment(settings).findPreference("keep_screen_on").performClick();
        // Masking with both flags keeps just these two bits, so the check fails if either bit is
        // missing.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flags, settings.getWindow().getAttributes().flags & flags);

        // A MainActivity built afterwards applies the stored options to its own window.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(flags, main.getWindow().getAttributes().flags & flags);
    }
}
