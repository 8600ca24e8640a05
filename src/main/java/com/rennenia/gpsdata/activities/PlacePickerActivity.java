package com.rennenia.gpsdata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.rennenia.gpsdata.R;

import app.display.UnitFormatter;
import prefs.AppPrefs;

/**
 * Picks a point on the map for the saved-places pages. A tap on the map picks the point, shown in
 * the notation of extra "lat_format" (1 = decimal, 0 = degrees, minutes, seconds); the button
 * hands it back in EXTRA_LATITUDE / EXTRA_LONGITUDE.
 */
public class PlacePickerActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    private TextView pickedText;
    private Button pickButton;
    private LatLng pickedLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SettingsActivity.getThemeStyle(AppPrefs.getPrefs(this).getInt("THEME_TYPE", 1)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        pickedText = findViewById(R.id.picked_text);
        pickButton = findViewById(R.id.pick_button);
        pickButton.setEnabled(false);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, new Intent()
                        .putExtra(EXTRA_LATITUDE, pickedLatLng.latitude)
                        .putExtra(EXTRA_LONGITUDE, pickedLatLng.longitude));
                finish();
            }
        });

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.place_picker_map, mapFragment).commitNow();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                pickedLatLng = latLng;
                pickedText.setText(format(latLng));
                pickButton.setEnabled(true);
            }
        });
    }

    private String format(LatLng latLng) {
        if (getIntent().getIntExtra("lat_format", 0) == 1) {
            return String.format("%.7f, %.7f", latLng.latitude, latLng.longitude);
        }
        String[] coordinates = UnitFormatter.getInstance(this).formatCoordinates(latLng.latitude, latLng.longitude);
        return coordinates[0] + ", " + coordinates[1];
    }
}
