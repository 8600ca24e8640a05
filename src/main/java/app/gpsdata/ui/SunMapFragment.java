/*
 * Runs a sun-and-map panel: a clock showing local and UTC time that refreshes every second,
 * sunrise and sunset for the first known position, a reverse-geocoded address refreshed at most
 * every 30 seconds, and an embedded map that follows the device. onCreateView inflates the layout,
 * then onActivityCreated binds the views, restores saved texts, starts the clock and applies the
 * light colours. The map is attached 500 ms later and configured in onMapReady. The host pushes
 * fixes through updateCoordinates and updateAddress, which share the stored position,
 * lastAddressTime and the bound views with the UI-thread code.
 */
package app.gpsdata.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.activities.MapsActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lastSpeedTime.MapBaseFragment;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

/**
 * Receives the ready map as an OnMapReadyCallback and position updates through the MapBaseFragment
 * overrides below.
 */
public class SunMapFragment extends MapBaseFragment implements OnMapReadyCallback {

    /**
     * Bundle keys under which onSaveInstanceState stores each TextView's text and
     * onActivityCreated reads it back.
     */
    private final String KEY_SUNRISE = "sunrise";
    private final String KEY_SUNSET = "sunset";
    private final String KEY_LOCAL = "local";
    private final String KEY_UTC = "utc";
    private final String KEY_ADDRESS = "address";
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private TextView sunriseView;
    private TextView sunsetView;
    /**
     * Both stay 0 until updateCoordinates accepts a fix; the pair 0,0 also serves as the
     * not-yet-set marker, so a fix at exactly 0,0 leaves the next fix accepted as well.
     */
    private double longitude;
    private double latitude;
    private TextView localTimeView;
    private TextView addressView;
    /**
     * Main-thread handler that drives the one-second clock loop; onDestroyView clears everything
     * queued on it.
     */
    private Handler handler;
    private TextView utcTimeView;
    /**
     * Wall-clock millis of the last address shown; it starts at 0, so the first updateAddress call
     * passes the 30-second check.
     */
    private long lastAddressTime;
    private Button mapButton;
    private FrameLayout frameContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be bound before the texts are restored, the clock starts or colours are set,
        // since each of those dereferences them.
        bindViews();

        // Null on first creation; after a recreation the saved texts are shown until fresh values
        // arrive.
        if (savedInstanceState != null) {
            sunriseView.setText(savedInstanceState.getString(KEY_SUNRISE));
            sunsetView.setText(savedInstanceState.getString(KEY_SUNSET));
            localTimeView.setText(savedInstanceState.getString(KEY_LOCAL));
            utcTimeView.setText(savedInstanceState.getString(KEY_UTC));
            addressView.setText(savedInstanceState.getString(KEY_ADDRESS));
        }

        startClockUpdates();

        // When the host reports a light theme, the default-state colours are applied; with a dark
        // theme nothing is changed here.
        if (!((MainActivity) getActivity()).isDarkTheme()) {
            setDarkTheme(false);
        }
        
    }

    private void startClockUpdates() {
        handler = new Handler();
        // The Runnable re-posts itself after each tick, so the clock refreshes about once a second
        // until its callbacks are removed.
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateClock();
                handler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stops the clock that startClockUpdates started with this view.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void updateClock() {
        // One SHORT date-time formatter is reused, first with the UTC zone and then with the
        // device zone; at UTC+2 the local text reads two hours ahead of the UTC text.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utc = df.format(new Date());

        df.setTimeZone(TimeZone.getDefault());
        String local = df.format(new Date());

        localTimeView.setText(local);
        utcTimeView.setText(utc);
    }

    private void bindViews() {
        // Views are looked up through the activity rather than this fragment's own view, so these
        // ids must exist in the activity's hierarchy when onActivityCreated runs.
        frameContainer = getActivity().findViewById(R.id.liStopwatchContainer);
        sunriseView = getActivity().findViewById(R.id.sunriseView);
        sunsetView = getActivity().findViewById(R.id.sunsetView);
        localTimeView = getActivity()
                .findViewById(R.id.localTimeView);
        utcTimeView = getActivity().findViewById(R.id.utcTimeView);
        addressView = getActivity().findViewById(R.id.addressView);        

        // map fragment is attached with a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Puts a new SupportMapFragment into the container through the child fragment
                // manager and requests the map, so onMapReady follows asynchronously. If the
                // fragment is no longer attached after the delay, getChildFragmentManager throws,
                // the exception is printed and no map is shown.
                try {
                    FragmentManager fm = getChildFragmentManager();
                    mapFragment = SupportMapFragment.newInstance();
                    fm.beginTransaction().replace(R.id.toggleButtonContiner, mapFragment).commit();
                    mapFragment.getMapAsync(SunMapFragment.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 500);
        
        mapButton = getActivity().findViewById(R.id.mapButton);
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens MapsActivity as a separate screen.
                startActivity(new Intent(getContext(), MapsActivity.class));
            }
        });

        // Initial background; onMapReady replaces it with the button_good drawable once the map is
        // ready.
        mapButton.setBackgroundColor(getResources().getColor(R.color.bgCompass));

    }

    private void onSunTimesSet() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sunmap, container, false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so getMap can hand the map out; it stays null until this callback runs.
        this.googleMap = googleMap;

        mapButton.setBackgroundResource(R.drawable.button_good);

        try {
            // Zoom 0 shows the whole world until the first own-location change recentres the
            // camera. setMyLocationEnabled throws SecurityException without location permission,
            // and the outer catch then also skips the style and the listener.
            this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(0.0f));
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyleblackwhite));

            this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {
                    // Each location change recentres the camera and animates to zoom 3, so panning
                    // away is undone on the next update.
                    SunMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    SunMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(3.0f));
                }
            });

            try {
                // getting my location button
                View locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                locationButton.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super runs first, then each view's text is stored under its key. If a view is not bound
        // yet, the exception is printed and the remaining keys are not stored.
        try {
            super.onSaveInstanceState(outState);
            outState.putString(KEY_SUNRISE, sunriseView.getText().toString());
            outState.putString(KEY_SUNSET, sunsetView.getText().toString());
            outState.putString(KEY_LOCAL, localTimeView.getText().toString());
            outState.putString(KEY_UTC, utcTimeView.getText().toString());
            outState.putString(KEY_ADDRESS, addressView.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null until onMapReady has run.
     */
    @Override
    public GoogleMap getMap() {
        return googleMap;
    }

    @Override
    public void onFixLost() {
    }

    @Override
    public void updateAddress(final double latitude, final double longitude) {

        // Throttle: with lastAddressTime at 100000, a call at 125000 is ignored and one at 130000
        // starts a lookup. The time is updated only after an address is displayed, so a failed
        // lookup is retried on the next call.
        if (System.currentTimeMillis() - lastAddressTime >= 30 * 1000) {
            Log.d("GpsData", "Update address");
            // Taken now, because the fragment may be detached before the thread runs.
            final Context context = getActivity();
            // Geocoder.getFromLocation blocks on network I/O, so it runs on a new background
            // thread.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = null;
                    try {
                        // Asks for at most one result; I/O errors and out-of-range coordinates end
                        // the thread quietly, leaving the previous address shown.
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    } catch (IOException ioException) {
                        return;
                    } catch (IllegalArgumentException illegalArgumentException) {
                        return;
                    }
                    try {
                        if (addresses != null && addresses.size() > 0) {
                            Address address = addresses.get(0);
                            int lastLineIndex = address.getMaxAddressLineIndex();
                            if (lastLineIndex != -1) {
                                String addressText = "";
                                // format address's lines
                                for (int index = 0; index <= lastLineIndex; index++) {
                                    addressText += address.getAddressLine(index) + "\n";
                                }

                                final String finalText = addressText;
                                // View updates must run on the UI thread, and the timestamp is set
                                // in the same step as the text.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        addressView.setText(finalText);
                                        lastAddressTime = System.currentTimeMillis();
                                    }
                                });

                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
            thread.start();
        }

    }

    @Override
    public void updateCoordinates(double latitude, double longitude) {

        // Ignores fixes while the fragment is detached, since its views and resources would not be
        // usable.
        if (!isAdded()) {
            return;
        }

        // sun times are calculated only for the first known position
        if (this.latitude == 0 && this.longitude == 0) {

            this.latitude = latitude;
            this.longitude = longitude;

            // Uses the library's Location DTO rather than android.location.Location, hence the
            // full name; times are computed for today in the device's default time zone.
            com.luckycatlabs.sunrisesunset.dto.Location location = new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);
            SunriseSunsetCalculator sunTimeCalculator = new SunriseSunsetCalculator(location, TimeZone.getDefault());
 
            // The calculator returns official sunrise and sunset as ready-made strings, which go
            // straight into the views.
            String officialSunrise = sunTimeCalculator.getOfficialSunriseForDate(Calendar.getInstance());
            String officialSunset = sunTimeCalculator.getOfficialSunsetForDate(Calendar.getInstance());
           
            sunriseView.setText(officialSunrise);
            sunsetView.setText(officialSunset);

            onSunTimesSet();
        }
    }

    /**
     * One colour resource is chosen for the sunrise, sunset and address texts; the clock views
     * keep their colours.
     */
    @Override
    public void setDarkTheme(boolean darkTheme) {

        if (darkTheme) { // ... set colors for highlighted state
            sunriseView.setTextColor(getResources().getColor(R.color.sunHours));
            sunsetView.setTextColor(getResources().getColor(R.color.sunHours));
            addressView.setTextColor(getResources().getColor(R.color.sunHours));
        } else { // ... set colors for default state
            sunriseView.setTextColor(getResources().getColor(R.color.labelHours));
            sunsetView.setTextColor(getResources().getColor(R.color.labelHours));
            addressView.setTextColor(getResources().getColor(R.color.labelHours));
        }
    }

}
