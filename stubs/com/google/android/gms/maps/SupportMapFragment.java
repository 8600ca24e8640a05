// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (the Maps SDK is not
// served). Its view is a blank map surface with the zoom buttons (id 1) and the my-location button
// (id 2) in one RelativeLayout, as in the real map view; the GoogleMap lives as long as the view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the map's view in code as a bare FrameLayout holding a GoogleMap, with the zoom and
 * my-location buttons wired to it. getMapAsync callbacks made before the view exists are queued,
 * then posted to the main looper once the view is created. The map is dropped when the view is
 * destroyed, so a later getMapAsync call waits for the next view.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        map = new GoogleMap(inflater.getContext(), surface);

        RelativeLayout controls = new RelativeLayout(inflater.getContext());
        LinearLayout zoomControls = new LinearLayout(inflater.getContext());
        zoomControls.setId(1);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        Button zoomIn = new Button(inflater.getContext());
        zoomIn.setText("+");
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.animateCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom + 1));
            }
        });
        Button zoomOut = new Button(inflater.getContext());
        zoomOut.setText("-");
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.animateCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom - 1));
            }
        });
        zoomControls.addView(zoomIn);
        zoomControls.addView(zoomOut);
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(zoomControls, zoomParams);

        ImageButton myLocationButton = new ImageButton(inflater.getContext());
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMyLocationButtonClick();
            }
        });
        RelativeLayout.LayoutParams locationParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(myLocationButton, locationParams);

        surface.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
        map.getUiSettings().attach(zoomControls, myLocationButton);
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        map.onDestroy();
        map = null;
        super.onDestroyView();
    }

    /** Calls back on the main thread once the map exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }
}
