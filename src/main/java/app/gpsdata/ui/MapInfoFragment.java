/*
 * Shows a Google map with an info panel of sunrise and sunset times, a clock for both local time
 * and UTC, coordinates and a reverse-geocoded address, and lets the user switch between normal,
 * hybrid and terrain map types. The map is created in a child SupportMapFragment about half a
 * second after the views are bound, and most map setup waits for onMapLoaded and the fine-location
 * permission. The owning activity pushes positions in through updateCoordinates and updateAddress,
 * while the map's own my-location callback recentres the camera and stores the last fix.
 * Preferences from AppPrefs drive the theme, map type, zoom, units and address length, and the
 * camera listener writes the zoom back.
 */
package app.gpsdata.ui;

import widgets.ScaleBarView;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.views.AnchorBottomSheetBehavior;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import prefs.AppPrefs;
import app.display.UnitFormatter;
import app.display.ViewStyler;
import lastSpeedTime.MapBaseFragment;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that holds all map and panel state; most views come from the activity's hierarchy in
 * initViews, so those fields stay null until onActivityCreated has run.
 */
public class MapInfoFragment extends MapBaseFragment
        implements OnMapReadyCallback, View.OnClickListener {

    private TextView sunriseText;
    private TextView sunsetText;
    private TextView localTimeText;
    private TextView utcTimeText;
    private TextView longitudeText;
    private TextView latitudeText;

    private View normalIndicator;
    private View hybridIndicator;
    private View terrainIndicator;

    private ImageButton normalButton;
    private ImageButton hybridButton;
    private ImageButton terrainButton;

    private TextView normalLabel;
    private TextView hybridLabel;
    private TextView terrainLabel;

    private AnchorBottomSheetBehavior bottomSheet;

    private TextView addressText;
    /**
     * True while the info panel is visible. The panel animation tasks flip it when a fade starts,
     * and the map click and camera listeners read it to decide whether to fade the panel out.
     */
    boolean panelShown;

    private double latitude;
    private double longitude;

    private Handler handler;

    ConstraintLayout bottomPanel;
    FloatingActionButton fab;

    /**
     * Bundle keys for the five panel texts that survive recreation; the coordinates are not saved,
     * so they wait for the next updateCoordinates call.
     */
    private final String sunriseKey = "sunrise";
    private final String sunsetKey = "sunset";
    private final String localKey = "local";
    private final String utcKey = "utc";
    private final String addressKey = "address";
    private boolean viewReady;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Time in milliseconds of the last address shown; starting at 0 means the first updateAddress
     * call always passes the 30 s gate.
     */
    private long lastAddressTime;

    private ScaleBarView scaleBar;
    /**
     * Set only at the end of a successful onMapLoaded; while it is false, initMap builds a new map
     * fragment.
     */
    private boolean mapLoaded = false;
    private RelativeLayout rootLayout;
    /**
     * When true, the next my-location fix recentres the camera once and then clears this flag, so
     * following is one-shot per button tap.
     */
    private boolean followLocation = true;
    /**
     * Default camera target used in onMapReady before any fix arrives; onMyLocationChange
     * overwrites both values with the latest followed fix.
     */
    private double targetLatitude = 47.751569;
    private double targetLongitude = 1.675063;

    public MapInfoFragment() {}

    /**
     * Inflates one of two layouts chosen by the stored theme; the view is not attached to the
     * container here because the fragment manager attaches it.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // THEME_TYPE 1 (light), also the default when unset, picks the light layout; any other
        // value picks the dark one.
        boolean darkTheme =
                AppPrefs.getPrefs(getContext())
                        .getInt("THEME_TYPE", 1) != 1;

        return inflater.inflate(
                darkTheme
                        ? R.layout.map_info_fragment
                        : R.layout.map_info_fragment_light,
                container,
                false);
    }

    /**
     * Styles the inflated view for the stored theme before any view references are looked up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        applyTheme(view);
        viewReady = false;
    }

    /**
     * Binds views, restores saved panel texts and starts the clock; views are looked up through
     * the activity, which is why this waits until the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        // A null bundle means a fresh start, so the panel texts keep their layout defaults until
        // the clock and location callbacks fill them.
        if (savedInstanceState != null) {
            sunriseText.setText(savedInstanceState.getString(sunriseKey));
            sunsetText.setText(savedInstanceState.getString(sunsetKey));
            localTimeText.setText(savedInstanceState.getString(localKey));
            utcTimeText.setText(savedInstanceState.getString(utcKey));
            addressText.setText(savedInstanceState.getString(addressKey));
        }

        // Starts the once-per-second loop; its first tick runs on the next pass of the main loop,
        // so the clock shows right away.
        startClock();

        // Large screens get the normal-screen colours here; small screens are left for a caller of
        // applyTextColor(true).
        if (!((MainActivity) getActivity()).isSmallScreen()) {
            applyTextColor(false);
        }
    }

    /**
     * Saves the visible panel texts so onActivityCreated can put them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The catch stops a failure while reading any text view from escaping; keys written before
        // that failure stay in the bundle.
        try {
            super.onSaveInstanceState(outState);

            outState.putString(sunriseKey, sunriseText.getText().toString());
            outState.putString(sunsetKey, sunsetText.getText().toString());
            outState.putString(localKey, localTimeText.getText().toString());
            outState.putString(utcKey, utcTimeText.getText().toString());
            outState.putString(addressKey, addressText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Theme 2 and theme 3 both recolour text and font across the view; theme 3 also recolours the
     * two dividers and the separator. Theme 1 and any other value keep the inflated colours.
     */
    private void applyTheme(View view) {
        int theme = AppPrefs.getPrefs(getContext())
                .getInt("THEME_TYPE", 1);

        if (theme == 2) {
            ViewStyler.applyTextColorAndFont(
                    getContext(),
                    view,
                    R.color.map_background_color);
        } else if (theme == 3) {
            ViewStyler.applyTextColorAndFont(
                    getContext(),
                    view,
                    R.color.map_background_color);

            view.findViewById(R.id.headerDivider)
                    .setBackgroundColor(getContext()
                            .getResources()
                            .getColor(R.color.border));

            view.findViewById(R.id.bottomDivider)
                    .setBackgroundColor(getContext()
                            .getResources()
                            .getColor(R.color.border));

            // The separator is given a drawable background rather than a flat colour like the
            // dividers.
            view.findViewById(R.id.coordinateReferenceSystemSep)
                    .setBackgroundResource(
                            R.drawable.compass_indicator_battery);
        }
    }

    /**
     * Looks up every panel and map-type view, wires this fragment as the click listener, schedules
     * map creation and sizes the bottom sheet.
     */
    private void initViews() {

        // rootLayout later receives the scale bar once the map has loaded.
        rootLayout =
                getActivity().findViewById(R.id.mapsLayout);

        sunriseText =
                getActivity().findViewById(R.id.sunrise);

        sunsetText =
                getActivity().findViewById(R.id.sunset);

        localTimeText =
                getActivity().findViewById(R.id.local);

        utcTimeText =
                getActivity().findViewById(R.id.utc);

        longitudeText =
                getActivity().findViewById(R.id.longitudeValue);

        latitudeText =
                getActivity().findViewById(R.id.latitudeValue);

        addressText =
                getActivity().findViewById(R.id.addressValue);

        // The panel starts hidden; the floating button shows it through onClick.
        panelShown = false;

        normalIndicator =
                getActivity().findViewById(R.id.indicatorNormal);

        hybridIndicator =
                getActivity().findViewById(R.id.indicatorHybrid);

        terrainIndicator =
                getActivity().findViewById(R.id.indicatorTerrain);

        normalLabel =
                getActivity().findViewById(R.id.labelNormal);

        hybridLabel =
                getActivity().findViewById(R.id.labelHybrid);

        terrainLabel =
                getActivity().findViewById(R.id.labelTerrain);

        bottomPanel =
                getActivity().findViewById(R.id.infoPanel);

        fab =
                getActivity().findViewById(R.id.fab);

        normalButton =
                getActivity().findViewById(R.id.normalMap);

        hybridButton =
                getActivity().findViewById(R.id.hybridMap);

        terrainButton =
                getActivity().findViewById(R.id.terrainMap);

        // Each map type has three tappable views (indicator, label, button); all nine share
        // onClick, which groups them by id.
        normalIndicator.setOnClickListener(this);
        hybridIndicator.setOnClickListener(this);
        terrainIndicator.setOnClickListener(this);

        normalLabel.setOnClickListener(this);
        hybridLabel.setOnClickListener(this);
        terrainLabel.setOnClickListener(this);

        fab.setOnClickListener(this);

        normalButton.setOnClickListener(this);
        hybridButton.setOnClickListener(this);
        terrainButton.setOnClickListener(this);

        // Delay map creation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs 500 ms after initViews on the main thread; the map fragment replaces
                    // whatever is in the maps container and reports back through onMapReady.
                    // Exceptions, such as a commit after state was saved, are caught and logged so
                    // the fragment keeps running without a map.
                    FragmentManager fm = getChildFragmentManager();
                    mapFragment = SupportMapFragment.newInstance();
                    fm.beginTransaction()
                            .replace(R.id.maps, mapFragment)
                            .commit();
                    mapFragment.getMapAsync(MapInfoFragment.this);
                    Log.d("GPS", "run: Loaded");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

        // Bottom sheet
        bottomSheet = AnchorBottomSheetBehavior.
                from(getActivity().findViewById(R.id.bottomSheet));

        // Peek height is the screen height minus 190 dp at the top, 50 dp at the bottom and the
        // banner height when ads show. With densityDpi 480 (factor 3), a 1920 px screen and no
        // ads: 1920 − 570 − 150 = 1200 px, which is 400 dp and back to 1200 px.
        DisplayMetrics metrics =
                getActivity().getResources().getDisplayMetrics();

        // Every term subtracted from it is in pixels too.
        float screenHeightPx = metrics.heightPixels;

        // Stays 0 for ad-free users, so the sheet then gains the full banner height.
        float bannerHeightPx = 0;

        // Only when ads are shown does the smart banner's pixel height get subtracted.
        if (!AppPrefs.isAdFree(getActivity())) {
            bannerHeightPx =
                    AdSize.SMART_BANNER.getHeightInPixels(getActivity());
        }

        float topPadding = dpToPx(190, getActivity());
        float bottomPadding = dpToPx(50, getActivity());

        float panelHeight =
                screenHeightPx
                        - topPadding
                        - bannerHeightPx
                        - bottomPadding;

        // Converting to dp and straight back with the same factor returns the same pixel value
        // apart from float rounding.
        panelHeight = pxToDp(panelHeight, getActivity());

        int expandedHeight =
                (int) dpToPx(panelHeight, getActivity());

        // The computed height is set as the sheet's peek height; a negative result on very short
        // screens is passed through unchanged.
        bottomSheet.setPeekHeight(expandedHeight);
    }

    /**
     * Divides by densityDpi/160; with densityDpi 320 the factor is 2, so 100 px gives 50 dp.
     */
    private float pxToDp(float px, Context context) {
        return px / (context.getResources()
                .getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Multiplies by densityDpi/160; with densityDpi 320, 190 dp gives 380 px.
     */
    public float dpToPx(float dp, Context context) {
        return dp * (context.getResources()
                .getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Each tick redraws both clocks and posts itself again one second later.
     */
    private void startClock() {
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Once the fragment is detached the runnable stops re-posting, which ends the loop
                // without an explicit cancel.
                if (isAdded() && getContext() != null) {
                    updateClock();
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Formats the current instant with short date and time styles, once in UTC and once in the
     * device zone, reusing one formatter.
     */
    private void updateClock() {
        DateFormat df = DateFormat
                .getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT);

        // The time zone must be set before each format call because the same formatter produces
        // both strings.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utc = df.format(new Date());

        df.setTimeZone(TimeZone.getDefault());
        String local = df.format(new Date());

        // Both strings go through UnitFormatter.formatTwoLineValue before display.
        localTimeText.setText(
                UnitFormatter.getInstance(getContext())
                        .formatTwoLineValue(local));

        utcTimeText.setText(
                UnitFormatter.getInstance(getContext())
                        .formatTwoLineValue(utc));
    }

    /**
     * Null until onMapReady has run.
     */
    @Override
    public GoogleMap getMap() {
        return googleMap;
    }

    /**
     * Reports the flag kept by the panel animation tasks.
     */
    @Override
    public boolean isPanelShown() {
        return panelShown;
    }

    /**
     * Fades the panel out; the end task then removes it from layout.
     */
    @Override
    public void hidePanel() {
        animatePanel(false);
    }

    /**
     * Builds a new map fragment unless onMapLoaded has already completed, for example after
     * permission was missing on the first load.
     */
    @Override
    public void initMap() {
        if (!mapLoaded) {
            try {
                FragmentManager fm = getChildFragmentManager();
                mapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction()
                        .replace(R.id.maps, mapFragment)
                        .commit();
                mapFragment.getMapAsync(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns panel fade events into UI changes; it is static and holds the fragment explicitly, and
     * every change is posted to the UI thread and skipped once the fragment has no activity.
     */
    private static class PanelAnimationListener
            implements Animator.AnimatorListener {

        /**
         * Direction of the fade this listener serves: true for fade in, false for fade out.
         */
        final boolean show;
        final MapInfoFragment fragment;

        PanelAnimationListener(
                MapInfoFragment fragment,
                boolean show) {

            this.fragment = fragment;
            this.show = show;
        }

        /**
         * Visibility and the fab are switched at the start so a fade-in is seen from its first
         * frame.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(
                        new AnimationStartTask(this));
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(
                        new AnimationEndTask(this));
            }
        }

        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}

        /**
         * Start-of-fade work: showing makes the panel visible, marks it shown and hides the fab;
         * hiding shows the fab and marks the panel hidden while it still fades out.
         */
        static class AnimationStartTask implements Runnable {

            final PanelAnimationListener listener;

            AnimationStartTask(PanelAnimationListener l) {
                listener = l;
            }

            @Override
            public void run() {
                // panelShown flips here at the start, not at the end, so listeners already treat a
                // fading-out panel as hidden.
                if (listener.show) {
                    listener.fragment.bottomPanel
                            .setVisibility(View.VISIBLE);
                    listener.fragment.panelShown = true;
                    listener.fragment.fab.hide();
                } else {
                    listener.fragment.fab.show();
                    listener.fragment.panelShown = false;
                }
            }
        }

        /**
         * End-of-fade work, used only for hiding.
         */
        static class AnimationEndTask implements Runnable {

            final PanelAnimationListener listener;

            AnimationEndTask(PanelAnimationListener l) {
                listener = l;
            }

            @Override
            public void run() {
                // After a fade-out the panel is set to GONE so it no longer takes space or
                // touches; a fade-in needs nothing at its end.
                if (!listener.show) {
                    listener.fragment.bottomPanel
                            .setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only alpha is animated over 500 ms with a decelerating curve; visibility and the fab are
     * handled by the listener. Setting a new listener replaces the one from any earlier call on
     * the same view animator.
     */
    private void animatePanel(boolean show) {

        PanelAnimationListener listener =
                new PanelAnimationListener(this, show);

        // The fade-in starts from whatever alpha the panel has, so one interrupted mid-fade
        // resumes from there.
        if (show) {
            bottomPanel.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(listener);
        } else {
            bottomPanel.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(listener);
        }
    }

    private void handleNoLocation() {
    }

    /**
     * Reverse-geocodes a position at most once per 30 s and shows the result in the address view,
     * one or two lines depending on a preference.
     */
    @Override
    public void updateAddress(double latitude, double longitude) {

        // lastAddressTime is set only after text reaches the view, so a lookup that fails or finds
        // nothing leaves the gate open and the next call tries again.
        if (System.currentTimeMillis() - lastAddressTime
                >= 30000) {

            Log.d("GpsData", "Update address");

            // Geocoder.getFromLocation blocks on network I/O, so it runs on a worker thread and
            // hands the text to the UI thread. The activity is taken now, because the fragment
            // may be detached before the thread runs.
            final Context context = getActivity();
            // The worker thread uses the method parameters, not the fields, so it resolves exactly
            // the position passed to this call.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Geocoder geocoder =
                            new Geocoder(
                                    context,
                                    Locale.getDefault());

                    // Geocoder.getFromLocation throws IOException on network or service failure
                    // and IllegalArgumentException for out-of-range latitude or longitude; either
                    // ends the lookup silently.
                    List<Address> addresses = null;

                    try {
                        addresses =
                                geocoder.getFromLocation(
                                        latitude,
                                        longitude,
                                        1);
                    } catch (IOException |
                             IllegalArgumentException e) {
                        return;
                    }

                    // The outer catch logs failures in building or posting the text so the worker
                    // thread ends quietly.
                    try {
                        if (addresses != null
                                && addresses.size() > 0) {

                            Address address =
                                    addresses.get(0);

                            String formattedText = "";

                            // A max index of -1 means the address has no lines, so nothing is
                            // shown and the old text stays.
                            if (address.getMaxAddressLineIndex()
                                    != -1) {

                                for (int i = 0;
                                     i <= address
                                             .getMaxAddressLineIndex();
                                     i++) {

                                    // Lines are joined with a newline after each, so the text
                                    // always ends in a newline.
                                    formattedText +=
                                            address.getAddressLine(i)
                                                    + "\n";
                                }

                                // The fragment may have detached while the lookup ran; without an
                                // activity there is no UI thread to post to.
                                if (getActivity() != null) {

                                    final String finalText =
                                            formattedText;

                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                    if (isAdded()
                                                            && getContext()
                                                            != null) {

                                                        // The joined text is split on commas, not newlines.
                                                        // For "A, B, C\n" the parts are "A", " B" and "
                                                        // C\n", and the short form becomes "A\n B", keeping
                                                        // the leading space.
                                                        String[] lines =
                                                                finalText
                                                                        .split(",");

                                                        SharedPreferences prefs =
                                                                AppPrefs.getPrefs(
                                                                        getContext());

                                                        boolean showFull =
                                                                prefs.getBoolean(
                                                                        "show_full_address",
                                                                        false);

                                                        String result;

                                                        // Full text is kept when the preference asks for it
                                                        // or when the text has no comma to split on.
                                                        if (showFull
                                                                || lines.length
                                                                <= 1) {

                                                            result =
                                                                    finalText;
                                                        } else {

                                                            result =
                                                                    lines[0]
                                                                            + "\n"
                                                                            + lines[1];
                                                        }

                                                        addressText.setText(
                                                                result);

                                                        // Recorded on the UI thread only after a successful
                                                        // update, which starts the next 30 s window.
                                                        lastAddressTime =
                                                                System
                                                                        .currentTimeMillis();
                                                    }
                                                }
                                            });
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Shows the position in the chosen coordinate format and recomputes today's sunrise and sunset
     * for it.
     */
    @Override
    public void updateCoordinates(
            double latitude,
            double longitude) {

        // Calls after detach are ignored, so the position fields keep their previous values too.
        if (!isAdded() || getContext() == null) {
            return;
        }

        this.latitude = latitude;
        this.longitude = longitude;

        SharedPreferences prefs =
                AppPrefs.getPrefs(getContext());

        String coordinateType =
                prefs.getString(
                        "coordinate_types_prefs",
                        "0");

        // Preference "0" (the default) shows the formatted pair from UnitFormatter, where index 0
        // is latitude and index 1 is longitude; any other value shows plain decimal degrees.
        if (coordinateType.equals("0")) {
            String[] coordinates =
                    UnitFormatter.getInstance(
                            getActivity())
                            .formatCoordinates(
                                    latitude,
                                    longitude);

            // Commas become dots so a locale with decimal commas still shows a dot.
            latitudeText.setText(
                    coordinates[0].replace(",", "."));

            longitudeText.setText(
                    coordinates[1].replace(",", "."));
        } else {

            latitudeText.setText(
                    ("" + latitude)
                            .replace(",", "."));

            longitudeText.setText(
                    ("" + longitude)
                            .replace(",", "."));
        }

        // Sun times use today's date in the device time zone at the given coordinates.
        com.luckycatlabs.sunrisesunset.dto.Location location =
                new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);

        SunriseSunsetCalculator sunTimeCalculator =
                new SunriseSunsetCalculator(
                        location,
                        TimeZone.getDefault());

        String sunrise =
                sunTimeCalculator.getOfficialSunriseForDate(
                        Calendar.getInstance());

        String sunset =
                sunTimeCalculator.getOfficialSunsetForDate(
                        Calendar.getInstance());

        sunriseText.setText(sunrise);
        sunsetText.setText(sunset);

        // Exactly 0,0 is treated as having no fix and is handed to handleNoLocation after the
        // panel is filled.
        if (this.latitude == 0
                && this.longitude == 0) {

            handleNoLocation();
        }
    }

    /**
     * Map-type taps mark their group's indicator visible and its label blue, grey the other two,
     * then change the map type; the fab fades the panel in.
     */
    @Override
    public void onClick(View view) {

        // Clicks arriving after detach are ignored.
        if (!isAdded())
            return;

        switch (view.getId()) {

            case R.id.indicatorNormal:
            case R.id.labelNormal:
            case R.id.normalMap:
                normalIndicator.setVisibility(View.VISIBLE);
                hybridIndicator.setVisibility(View.INVISIBLE);
                terrainIndicator.setVisibility(View.INVISIBLE);
                normalLabel.setTextColor(Color.BLUE);
                hybridLabel.setTextColor(Color.parseColor("#808080"));
                terrainLabel.setTextColor(Color.parseColor("#808080"));
                // The views can be tapped before onMapReady, so the map type is changed only once
                // the map exists.
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;

            case R.id.indicatorHybrid:
            case R.id.labelHybrid:
            case R.id.hybridMap:
                normalIndicator.setVisibility(View.INVISIBLE);
                hybridIndicator.setVisibility(View.VISIBLE);
                terrainIndicator.setVisibility(View.INVISIBLE);
                normalLabel.setTextColor(Color.parseColor("#808080"));
                hybridLabel.setTextColor(Color.BLUE);
                terrainLabel.setTextColor(Color.parseColor("#808080"));
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;

            case R.id.indicatorTerrain:
            case R.id.labelTerrain:
            case R.id.terrainMap:
                normalIndicator.setVisibility(View.INVISIBLE);
                hybridIndicator.setVisibility(View.INVISIBLE);
                terrainIndicator.setVisibility(View.VISIBLE);
                normalLabel.setTextColor(Color.parseColor("#808080"));
                hybridLabel.setTextColor(Color.parseColor("#808080"));
                terrainLabel.setTextColor(Color.BLUE);
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;

            // Opens the panel; hiding happens through a map tap, a camera move or hidePanel.
            case R.id.fab:
                animatePanel(true);
                break;
        }
    }

    /**
     * Keeps the map, places the camera and defers the rest of the setup to onMapLoaded.
     */
    @Override
    public void onMapReady(final GoogleMap map) {

        googleMap = map;

        final SharedPreferences prefs =
                AppPrefs.getPrefs(getContext());

        final LatLng target =
                new LatLng(targetLatitude, targetLongitude);

        // An animated move to the default target at zoom 3 is started, then the zoom is set at
        // once to the saved value (default 18).
        googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                        target, 3));

        googleMap.moveCamera(
                CameraUpdateFactory.zoomTo(
                        prefs.getFloat("map_zoom", 18)));

        // Everything below needs the tiles loaded and fine-location permission; without the
        // permission it returns early, leaving mapLoaded false, no listeners and no scale bar.
        googleMap.setOnMapLoadedCallback(
                new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        if (getActivity() == null
                                || ContextCompat.checkSelfPermission(
                                getActivity(),
                                Manifest.permission
                                        .ACCESS_FINE_LOCATION)
                                != PackageManager
                                .PERMISSION_GRANTED) {
                            return;
                        }

                        int mapType =
                                prefs.getInt("map_type", 0);

                        // Stored map type: 0 terrain, 1 normal, 2 hybrid, each with its indicator
                        // and label marked; 3 is hybrid with nothing marked, and any other value
                        // keeps the map's current type.
                        switch (mapType) {
                            case 0:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_TERRAIN);
                                terrainIndicator.setVisibility(
                                        View.VISIBLE);
                                terrainLabel.setTextColor(
                                        Color.BLUE);
                                break;

                            case 1:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_NORMAL);
                                normalIndicator.setVisibility(
                                        View.VISIBLE);
                                normalLabel.setTextColor(
                                        Color.BLUE);
                                break;

                            case 2:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_HYBRID);
                                hybridIndicator.setVisibility(
                                        View.VISIBLE);
                                hybridLabel.setTextColor(
                                        Color.BLUE);
                                break;

                            case 3:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_HYBRID);
                                break;
                        }

                        // This bottom padding is replaced later in the same callback by
                        // setPadding(0, 0, 10, 120).
                        googleMap.setPadding(
                                0,
                                0,
                                0,
                                (int) getResources()
                                        .getDimension(
                                                R.dimen.fab_margin));

                        // The fab appears only after a successful load, so the panel cannot be
                        // opened before then.
                        fab.show();
                        mapLoaded = true;

                        // Enabling my-location needs the fine-location permission, which the early
                        // return above has already confirmed.
                        googleMap.setMyLocationEnabled(true);

                        googleMap.animateCamera(
                                CameraUpdateFactory.zoomTo(
                                        prefs.getFloat(
                                                "map_zoom",
                                                18)));

                        // The scale bar fills rootLayout, aligned to the bottom and centred, with
                        // a 120 px bottom margin.
                        RelativeLayout.LayoutParams lp =
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT);

                        lp.addRule(
                                RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(
                                RelativeLayout.CENTER_HORIZONTAL);

                        lp.setMargins(0, 0, 0, 120);

                        scaleBar =
                                new ScaleBarView(
                                        getContext(),
                                        googleMap);

                        // distance_units 1 switches the scale bar to imperial; 0 and other values
                        // keep metric.
                        if (prefs.getInt(
                                "distance_units",
                                0) == 1) {
                            scaleBar.setImperial(true);
                        }

                        scaleBar.setLayoutParams(lp);
                        // Added on every successful load, so each new map fragment gets its own
                        // bar.
                        rootLayout.addView(scaleBar);

                        try {
                            DisplayMetrics metrics =
                                    new DisplayMetrics();

                            getActivity()
                                    .getWindowManager()
                                    .getDefaultDisplay()
                                    .getMetrics(metrics);

                            float logicalDensity =
                                    metrics.scaledDensity;

                            // Takes the view with id 2 under the parent of the view with id 1
                            // inside the map fragment's view; if either lookup fails, the
                            // exception is caught below and the button keeps its default place.
                            View locationButton =
                                    ((View)
                                            mapFragment
                                                    .getView()
                                                    .findViewById(
                                                            Integer.parseInt(
                                                                    "1"))
                                                    .getParent())
                                            .findViewById(
                                                    Integer.parseInt(
                                                            "2"));

                            // Sizes are scaled by scaledDensity: at 3.0 the view is 126 px square
                            // with 15 px left, 30 px right and 300 px bottom margins, pinned
                            // bottom-right.
                            RelativeLayout.LayoutParams rlp =
                                    new RelativeLayout.LayoutParams(
                                            (int) (42f *
                                                    logicalDensity),
                                            (int) (42f *
                                                    logicalDensity));

                            rlp.addRule(
                                    RelativeLayout.ALIGN_PARENT_BOTTOM);

                            rlp.addRule(
                                    RelativeLayout.ALIGN_PARENT_RIGHT);

                            rlp.setMargins(
                                    (int) (5f *
                                            logicalDensity),
                                    0,
                                    (int) (10f *
                                            logicalDensity),
                                    (int) (logicalDensity *
                                            100f));

                            locationButton.setLayoutParams(rlp);

                            // This click handler replaces the map's own one, so tapping recentres
                            // on the stored target at the saved zoom.
                            locationButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Re-arming follow lets the next location fix recentre
                                            // once more on the fresh position.
                                            followLocation = true;
                                            LatLng last =
                                                    new LatLng(
                                                            targetLatitude,
                                                            targetLongitude);
                                            googleMap.moveCamera(
                                                    CameraUpdateFactory
                                                            .newLatLng(
                                                                    last));
                                            googleMap.animateCamera(
                                                    CameraUpdateFactory.zoomTo(
                                                            prefs.getFloat(
                                                                    "map_zoom",
                                                                    18)));
                                        }
                                    });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Tapping the map stops following and closes an open panel.
                        googleMap.setOnMapClickListener(
                                new GoogleMap.OnMapClickListener() {
                                    @Override
                                    public void onMapClick(LatLng latLng) {
                                        followLocation = false;
                                        if (panelShown) {
                                            animatePanel(false);
                                        }
                                    }
                                });

                        // Any camera move, by gesture or by code, closes an open panel.
                        googleMap.setOnCameraMoveStartedListener(
                                new GoogleMap.OnCameraMoveStartedListener() {
                                    @Override
                                    public void onCameraMoveStarted(int i) {
                                        if (panelShown) {
                                            animatePanel(false);
                                        }
                                    }
                                });

                        // Follows the user's position once per arming and saves every fix to
                        // preferences.
                        googleMap.setOnMyLocationChangeListener(
                                new GoogleMap.OnMyLocationChangeListener() {
                                    @Override
                                    public void onMyLocationChange(Location location) {

                                        // The flag is cleared after one recentre, so later fixes
                                        // update the stored target only after follow is armed
                                        // again.
                                        if (followLocation) {
                                            followLocation = false;
                                            targetLatitude =
                                                    location.getLatitude();
                                            targetLongitude =
                                                    location.getLongitude();
                                            LatLng newTarget =
                                                    new LatLng(
                                                            targetLatitude,
                                                            targetLongitude);
                                            googleMap.animateCamera(
                                                    CameraUpdateFactory
                                                            .newLatLng(
                                                                    newTarget));
                                        }

                                        // Each fix is stored as floats in two separate edits; a
                                        // float keeps about seven significant digits of a
                                        // coordinate.
                                        AppPrefs.getPrefs(getContext())
                                                .edit()
                                                .putFloat(
                                                        "lastLatitude",
                                                        (float)
                                                                location.getLatitude())
                                                .apply();

                                        AppPrefs.getPrefs(getContext())
                                                .edit()
                                                .putFloat(
                                                        "lastLongitude",
                                                        (float)
                                                                location.getLongitude())
                                                .apply();
                                    }
                                });

                        // Each camera change redraws the scale bar and saves the zoom that
                        // onMapReady and the location button read back.
                        googleMap.setOnCameraChangeListener(
                                new GoogleMap.OnCameraChangeListener() {
                                    @Override
                                    public void onCameraChange(
                                            CameraPosition pos) {

                                        if (scaleBar != null) {
                                            scaleBar.invalidate();
                                        }

                                        // Saving is skipped after detach because there is no
                                        // context to reach preferences.
                                        if (isAdded()
                                                && getContext() != null) {
                                            SharedPreferences.Editor editor =
                                                    AppPrefs.getPrefs(
                                                            getContext())
                                                            .edit();
                                            editor.putFloat(
                                                    "map_zoom",
                                                    pos.zoom);
                                            // commit() writes the zoom synchronously before
                                            // returning, on every camera change.
                                            editor.commit();
                                        }
                                    }
                                });

                        googleMap.getUiSettings()
                                .setZoomControlsEnabled(true);

                        googleMap.setMyLocationEnabled(true);
                        // Final padding: 10 px on the right and 120 px at the bottom, matching the
                        // scale bar's bottom margin.
                        googleMap.setPadding(0, 0, 10, 120);

                        // The map type is applied again from the same preference and mapping, this
                        // time without touching the indicators.
                        mapType =
                                prefs.getInt("map_type", 0);

                        switch (mapType) {
                            case 0:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_TERRAIN);
                                break;

                            case 1:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_NORMAL);
                                break;

                            case 2:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_HYBRID);
                                break;

                            case 3:
                                googleMap.setMapType(
                                        GoogleMap.MAP_TYPE_HYBRID);
                                break;
                        }
                    }
                });
    }

    /**
     * Colours only the sunrise and sunset texts: the light theme (1) gets a small- or
     * normal-screen colour, and every other theme gets the map background colour whatever the
     * screen size.
     */
    @Override
    public void applyTextColor(boolean isSmallScreen) {

        if (!isAdded() || getContext() == null) {
            return;
        }

        int theme =
                AppPrefs.getPrefs(getContext())
                        .getInt("THEME_TYPE", 1);

        // The small-screen colours are used only when a caller passes true; onActivityCreated
        // passes false and only on large screens.
        if (isSmallScreen) {
            if (theme == 1) {

                sunriseText.setTextColor(
                        getResources()
                                .getColor(R.color.tc_text_small_screen));

                sunsetText.setTextColor(
                        getResources()
                                .getColor(R.color.tc_text_small_screen));

            } else {

                sunriseText.setTextColor(
                        getResources()
                                .getColor(R.color.map_background_color));

                sunsetText.setTextColor(
                        getResources()
                                .getColor(R.color.map_background_color));
            }
        } else {
            // On normal screens the light theme takes the normal-screen colour; other themes share
            // the map background colour with the small-screen branch.
            if (theme == 1) {
                sunriseText.setTextColor(
                        getResources()
                                .getColor(R.color.tc_text_normal_screen));

                sunsetText.setTextColor(
                        getResources()
                                .getColor(R.color.tc_text_normal_screen));
            } else {

                sunriseText.setTextColor(
                        getResources()
                                .getColor(R.color.map_background_color));

                sunsetText.setTextColor(
                        getResources()
                                .getColor(R.color.map_background_color));
            }
        }
    }
}
