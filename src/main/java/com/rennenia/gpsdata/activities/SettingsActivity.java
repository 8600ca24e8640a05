package com.rennenia.gpsdata.activities;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.rennenia.gpsdata.R;

import java.util.Locale;

import app.gpsdata.ui.SettingsFragment;
import locationRequest.LocaleHelper;
import prefs.AppPrefs;

/**
 * Hosts SettingsFragment, opened from MainActivity's toolbar. It is made in the theme of the
 * stored THEME_TYPE and in the chosen language, and made again when either changes.
 */
public class SettingsActivity extends AppCompatActivity {

    /** The theme for each THEME_TYPE: 0 dark, 1 light, 2 amoled, 3 amoled black. */
    private static final int[] THEMES = {R.style.AppTheme_Dark, R.style.AppTheme_Light,
            R.style.AppTheme_Amoled, R.style.AppTheme_AmoledBlack};
    /** The toolbar colour for each THEME_TYPE. */
    private static final int[] TOOLBAR_COLORS = {R.color.gpsdata_dark_primary,
            R.color.settings_primary_light, R.color.amoled_primary, R.color.amoled_primary_black};
    /** The status bar colour for each THEME_TYPE. */
    private static final int[] STATUS_BAR_COLORS = {R.color.gpsdata_dark_primary_dark,
            R.color.white_statusbar, R.color.amoled_primary_dark, R.color.amoled_primary_dark};

    private int themeType;
    private Toolbar toolbar;

    /** The style for a THEME_TYPE; an unknown value gets the light one, as for the default 1. */
    public static int getThemeStyle(int themeType) {
        return themeType >= 0 && themeType < THEMES.length ? THEMES[themeType] : R.style.AppTheme_Light;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = AppPrefs.getPrefs(this);
        themeType = prefs.getInt("THEME_TYPE", 1);
        setTheme(getThemeStyle(themeType));
        super.onCreate(savedInstanceState);
        LocaleHelper.updateConfiguration(this, getResources().getConfiguration());
        setContentView(R.layout.activity_settings);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refreshToolbar();
        setStatusBarStyle(themeType);
        if (prefs.getBoolean("hide_status_bar", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setKeepScreenOn(prefs.getBoolean("keep_screen_on", false));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setBackground(Drawable background) {
        getWindow().setBackgroundDrawable(background);
    }

    /**
     * The activity takes the theme of the stored THEME_TYPE; after a change it is made again, so
     * that the list, its text and its dialogs are drawn in the new theme.
     */
    public void applyTheme() {
        int theme = AppPrefs.getPrefs(this).getInt("THEME_TYPE", 1);
        if (theme != themeType) {
            recreate();
        }
    }

    /** Colours the status bar for a THEME_TYPE; the light one gets dark icons. */
    public void setStatusBarStyle(int themeType) {
        if (themeType < 0 || themeType >= STATUS_BAR_COLORS.length) {
            return;
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, STATUS_BAR_COLORS[themeType]));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(themeType == 1 ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Gives the toolbar the title in the current language and the colour of THEME_TYPE. */
    public void refreshToolbar() {
        int theme = AppPrefs.getPrefs(this).getInt("THEME_TYPE", 1);
        toolbar.setTitle(R.string.settings_title);
        if (theme >= 0 && theme < TOOLBAR_COLORS.length) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, TOOLBAR_COLORS[theme]));
        }
    }

    /**
     * Makes the stored "locale" the language of the app and of this activity; "none" goes back to
     * the system language.
     */
    public void applyLocale() {
        String code = AppPrefs.getLocale(this);
        LocaleHelper.setLocale(code.equals("none") ? Resources.getSystem().getConfiguration().locale
                : new Locale(code));
        LocaleHelper.updateConfiguration(getApplicationContext(),
                getApplicationContext().getResources().getConfiguration());
        LocaleHelper.updateConfiguration(this, getResources().getConfiguration());
    }

    /** Makes the screen again, so the toolbar and the preference list show the new language. */
    public void refreshMenu() {
        recreate();
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
