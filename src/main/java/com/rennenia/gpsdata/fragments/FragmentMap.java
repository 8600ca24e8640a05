/*
 * Shows a map next to sunrise and sunset times, a ticking local and UTC clock, and a street
 * address for the device position. The host activity feeds data in through updateLocation,
 * updateAddress and updateWithGpsFixed. onActivityCreated binds widgets from the activity layout,
 * restores saved texts and starts the clock, and a delayed child SupportMapFragment later calls
 * back onMapReady. The clock handler reschedules itself until onDestroyView removes its callbacks.
 * Address lookups run on a worker thread and post their text back to the UI thread, and sunrise
 * and sunset are computed only for the first nonzero position received.
 */
package com.rennenia.gpsdata.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.activities.MapsActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FragmentMap extends Fragment implements OnMapReadyCallback {

    /**
     * Drives the once-a-second clock; it is created in createClock, and onDestroyView clears its
     * pending callbacks.
     */
    private Handler handler;

    private TextView sunriseTv, sunsetTv, utcTv, localTv, addressTv;
    private FrameLayout mapContainer;
    private GoogleMap map;
    private SupportMapFragment mapFragment;

    /**
     * Zero in both coordinates is the not-yet-set marker in updateLocation, so only the first
     * position with any nonzero coordinate is stored.
     */
    private double latitude, longitude;

    private Button mapBtn;

    /**
     * Bundle keys under which the five displayed texts are saved in onSaveInstanceState and read
     * back in onActivityCreated.
     */
    private final String SAVE_TAG_SUNRISE = "sunrise";
    private final String SAVE_TAG_SUNSET = "sunset";
    private final String SAVE_TAG_LOCAL = "local";
    private final String SAVE_TAG_UTC = "utc";
    private final String SAVE_TAG_ADDRESS = "address";

    /**
     * Starts at 0, so the first updateAddress call always passes the 30000 ms gap check; after
     * that it holds the time text was last shown.
     */
    private long lastAddressUpdateTime;

    public FragmentMap() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The widgets must be looked up before the saved texts below can be put back into them.
        initWidgets();
        if (savedInstanceState != null){
            sunriseTv.setText(savedInstanceState.getString(SAVE_TAG_SUNRISE));
            sunsetTv.setText(savedInstanceState.getString(SAVE_TAG_SUNSET));
            localTv.setText(savedInstanceState.getString(SAVE_TAG_LOCAL));
            utcTv.setText(savedInstanceState.getString(SAVE_TAG_UTC));
            addressTv.setText( savedInstanceState.getString(SAVE_TAG_ADDRESS));
        }
        createClock();
        // The host must be MainActivity. Without a fix, the sunrise, sunset and address texts are
        // greyed out; with a fix, their color is left to later updateWithGpsFixed calls.
        if (!((MainActivity) getActivity()).isGpsFix())
            updateWithGpsFixed(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any exception is printed and swallowed, so the bundle may hold only the keys written
        // before it.
        try {
            super.onSaveInstanceState(outState);
            outState.putString(SAVE_TAG_SUNRISE, sunriseTv.getText().toString());
            outState.putString(SAVE_TAG_SUNSET, sunsetTv.getText().toString());
            outState.putString(SAVE_TAG_LOCAL, localTv.getText().toString());
            outState.putString(SAVE_TAG_UTC, utcTv.getText().toString());
            outState.putString(SAVE_TAG_ADDRESS, addressTv.getText().toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Once the map exists, the map button switches from the plain background set in
        // initWidgets to its shadowed drawable.
        mapBtn.setBackgroundResource(R.drawable.map_shadow_rect);

        try {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(0));
            // setMyLocationEnabled throws SecurityException without location permission; the outer
            // catch then prints it, and the style and listener below are skipped.
            googleMap.setMyLocationEnabled(true);
            MapStyleOptions mapStyleNight = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_night);
            googleMap.setMapStyle(mapStyleNight);
            // On every reported position the camera jumps there and then animates to zoom level 3,
            // so the map keeps recentring as the device moves.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    map.animateCamera(CameraUpdateFactory.zoomTo(3));
                }
            });

            try {
                // Walks from a view found by id in the map fragment's view to its parent, finds a
                // second view by id there and hides it. Any failure here is printed and does not
                // undo the setup above.
                View locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                locationButton.setVisibility(View.INVISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void initWidgets() {
        // All widgets come from the host activity's view hierarchy, so the activity layout must
        // already contain these ids.
        mapContainer = getActivity().findViewById(R.id.map_container);
        sunriseTv = getActivity().findViewById(R.id.sunrise_value_tv);
        sunsetTv = getActivity().findViewById(R.id.sunset_value_tv);
        localTv = getActivity().findViewById(R.id.local_value_tv);
        utcTv = getActivity().findViewById(R.id.utc_value_tv);
        addressTv = getActivity().findViewById(R.id.address_value_tv);

        Handler handler = new Handler();
        // After a 500 ms delay, a fresh SupportMapFragment is put into fragment_map_container
        // through the child fragment manager, and getMapAsync later calls onMapReady on this
        // fragment. mapFragment is set only here, and onMapReady reads it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fm = getChildFragmentManager();
                    mapFragment = SupportMapFragment.newInstance();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_map_container, mapFragment).commit();
                    mapFragment.getMapAsync(FragmentMap.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 500);

        mapBtn = getActivity().findViewById( R.id.map_btn );
        mapBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click opens the separate MapsActivity.
                startActivity(new Intent(getContext(), MapsActivity.class));
            }
        } );
        mapBtn.setBackgroundColor( getResources().getColor(R.color.WindowBackgroundColor) );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The clock reschedules itself, so it stops with the views it writes to.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * This ticks once right away and then reschedules itself every 1000 ms on the main thread,
     * until onDestroyView.
     */
    private void createClock() {
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                getTime();
                handler.postDelayed(this, 1000);
            }
        });
    }
    private void getTime() {
        // One formatter with short date and time styles is used twice: first in UTC, then switched
        // to the device default zone, so both strings share one format. Example: at 12:00 UTC on a
        // device in UTC+2, the UTC text shows 12:00 and the local text 14:00.
        DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = dateFormat.format(new Date());
        dateFormat.setTimeZone(TimeZone.getDefault());
        String localTime = dateFormat.format(new Date());
        localTv.setText(localTime);
        utcTv.setText(utcTime);
    }

    private void showLocationOnMap() {
    }

    /**
     * Only sunrise, sunset and address are recolored: accent with a fix and colorNotActive
     * without; the clock texts keep their color.
     */
    public void updateWithGpsFixed(boolean isFixed){
        if (isFixed){
            sunriseTv.setTextColor(getResources().getColor(R.color.colorAccent));
            sunsetTv.setTextColor(getResources().getColor(R.color.colorAccent));
            addressTv.setTextColor(getResources().getColor(R.color.colorAccent));
        }else{
            sunriseTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            sunsetTv.setTextColor(getResources().getColor(R.color.colorNotActive));
            addressTv.setTextColor(getResources().getColor(R.color.colorNotActive));
        }
    }

    public void updateLocation(double lat, double lon) {
        if (isAdded()) {
            // This block runs once. A first call with (0, 0) stores nothing and leaves the next
            // call free to fill in. After a call with (48.1, 11.6), every later call is ignored,
            // so sunrise and sunset are not recomputed while this fragment instance lives.
            if (latitude == 0 && longitude == 0) {

                latitude = lat;
                longitude = lon;

                com.luckycatlabs.sunrisesunset.dto.Location location = new com.luckycatlabs.sunrisesunset.dto.Location(lat, lon);
                // The times come back as strings in the device default time zone for today's date,
                // using the calculator's official sunrise and sunset.
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, TimeZone.getDefault());
                String sunriseTime = calculator.getOfficialSunriseForDate(Calendar.getInstance());
                String sunsetTime = calculator.getOfficialSunsetForDate(Calendar.getInstance());


                sunriseTv.setText(sunriseTime);
                sunsetTv.setText(sunsetTime);

                showLocationOnMap();
            }
        }
    }

    /**
     * This is ignored while the fragment is not attached. A lookup starts only when at least 30000
     * ms have passed since an address was last displayed. The timestamp is set only after text is
     * shown, so a failed or empty lookup allows a new try on the next call.
     */
    public void updateAddress(final double latitude, final double longitude){
        if (isAdded() && System.currentTimeMillis() - lastAddressUpdateTime >= 30000)
        {
            Log.d( "GpsData", "Update address" );
            // Taken now, because the fragment may be detached before the thread runs.
            final Activity activity = getActivity();
            new Thread( new Runnable() {
                @Override
                public void run() {
                    // getFromLocation asks for at most one result. A null list, an IOException or
                    // an IllegalArgumentException ends the thread without touching the text or the
                    // timestamp.
                    Geocoder geocoder = new Geocoder( activity, Locale.getDefault() );
                    List<Address> addressList;
                    try
                    {
                        addressList = geocoder.getFromLocation( latitude, longitude, 1 );
                        if (addressList == null) return;
                    }
                    catch (IOException | IllegalArgumentException e)
                    {
                        return;
                    }
                    try
                    {
                        if (addressList.size() > 0)
                        {
                            Address address = addressList.get( 0 );

                            final int maxAddressLine = address.getMaxAddressLineIndex();
                            if (maxAddressLine != -1)
                            {
                                String bufAddressStr = "";
                                for ( int i = 0; i <= maxAddressLine; i++ )
                                    bufAddressStr += address.getAddressLine( i ) + "\n";
                                final String correctAddressString = bufAddressStr;
                                // The text view may be changed only on the UI thread, so the text
                                // and the new timestamp are set together there.
                                getActivity().runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        addressTv.setText( correctAddressString );
                                        lastAddressUpdateTime = System.currentTimeMillis();
                                    }
                                } );

                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } ).start();
        }
    }
}
