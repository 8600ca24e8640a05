/*
 * Draws a sky map of GPS satellites: each reported satellite becomes a small round button placed
 * by azimuth and elevation inside a container, colored by signal-to-noise ratio and labeled with
 * its PRN. The label is also the key that ties a marker to its satellite across updates, so
 * updateSatellites can recolor, add or remove markers in place. initWidgets, run from
 * onActivityCreated, must finish before updateSatellites or rotateCompass is called, since both
 * use the views and the button list it sets up.
 */
package com.rennenia.gpsdata.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.GpsSatellite;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.views.SatelliteChartView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentGeocode extends Fragment implements View.OnClickListener {

	private FrameLayout skyMapContainer;

	private ImageView skyMapImg;

	private SatelliteChartView satelliteChartView;

	private DisplayMetrics displayMetrics;

	private Button infoBtn;

	private ArrayList<Button> satelliteButtons;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_geocode, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initWidgets();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser && isAdded()
				&& !((MainActivity) getActivity()).isGpsFix()) {
			clearSatellites();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.satellites_info_btn:
			showInfoDialog();
			break;

		default:
			break;
		}
	}

	public void switchToPremium() {
		satelliteChartView.setVisibility(View.VISIBLE);
	}

	private void initWidgets() {

		skyMapContainer = getActivity().findViewById(
				R.id.sky_map_container);

		skyMapImg = getActivity().findViewById(R.id.sky_map_img);

		satelliteButtons = new ArrayList<>();

		displayMetrics = getActivity().getResources().getDisplayMetrics();

		satelliteChartView = getActivity().findViewById(
				R.id.satellite_chart_view);

		if (!Settings.isPremiumVersion(getActivity())) {
			satelliteChartView.setVisibility(View.GONE);
		}

		infoBtn = getActivity().findViewById(R.id.satellites_info_btn);
		if (Settings.isPremiumVersion(getActivity())) {
			infoBtn.setOnClickListener(this);
		} else {
			infoBtn.setVisibility(View.GONE);
		}

	}

	private void showInfoDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setCancelable(true);
		dialog.setView(R.layout.dialog_info);
		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});

		AlertDialog alert = dialog.create();

		int[] viewLocation = new int[2];

		infoBtn.getLocationOnScreen(viewLocation);

		// Place the dialog at the height of the info button
		Rect rectangle = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();
		int titleBarHeight = contentViewTop - statusBarHeight;

		WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP;
		// With Gravity.TOP, y is an offset from the top of the screen, so the dialog starts at the
		// button's screen y plus the title bar height, less half the button's height.
		wmlp.y = viewLocation[1] + titleBarHeight - infoBtn.getHeight() / 2;

		alert.show();
	}

	/**
	 * Rotating the container turns the whole map, and turning each marker back by the same angle
	 * keeps its PRN label upright on screen, e.g. a map at 30 degrees with markers at -30 degrees.
	 */
	public void rotateCompass(float degrees) {
		skyMapContainer.setRotation(degrees);

		for (Button btn : satelliteButtons) {
			btn.setRotation(-degrees);
		}

	}

	public void updateSatellites(Iterable<GpsSatellite> satellites) {
		ArrayList<Integer> prns = new ArrayList<>();
		List<GpsSatellite> satellitesList = new ArrayList<>();

		for (GpsSatellite satellite : satellites) {
			satellitesList.add(satellite);

			prns.add(satellite.getPrn());

			boolean gotIt = false;

			// Matches on the button text, which drawSatellite sets to the PRN.
			for (Button btn : satelliteButtons) {
				if (btn.getText().toString()
						.equalsIgnoreCase("" + satellite.getPrn())) {
					gotIt = true;

					try {
						updateSatellite(btn, satellite.getSnr());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// A new satellite whose azimuth is 0 gets no marker this round, though it still goes
			// into the chart list; a later report with a nonzero azimuth draws it.
			if (!gotIt && satellite.getAzimuth() != 0) {
				try {
					drawSatellite(satellite.getSnr(), satellite.getAzimuth(),
							satellite.getElevation(), satellite.getPrn());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		satelliteChartView.setSatellitesList(satellitesList);

		// Remove the markers of satellites that are no longer reported
		Iterator<Button> iter = satelliteButtons.iterator();
		while (iter.hasNext()) {
			Button btn = iter.next();

			boolean gotIt = false;

			for (int prn : prns) {
				if (btn.getText().toString().equalsIgnoreCase("" + prn)) {
					gotIt = true;
				}
			}

			if (!gotIt) {
				skyMapContainer.removeView(btn);
				iter.remove();
			}
		}

	}

	public void clearSatellites() {
	}

	/**
	 * Bands of 10: an SNR of 9.5 is red, 15 orange, 25 yellow and 30 or more green; drawSatellite
	 * applies the same bands to new markers.
	 */
	private void updateSatellite(Button satellite, float snr) {
		if (snr < 10) {
			satellite.setBackgroundResource(R.drawable.circle_red);
		} else if (snr < 20) {
			satellite.setBackgroundResource(R.drawable.circle_orange);
		} else if (snr < 30) {
			satellite.setBackgroundResource(R.drawable.circle_yellow);
		} else {
			satellite.setBackgroundResource(R.drawable.circle_green);
		}
	}

	private void drawSatellite(float snr, float azymuth, float elevation,
			int id) {
		Button satellite = new Button(getActivity());

		double[] position = calculatePosition(azymuth, elevation);

		// Markers are 35 dp squares; subtracting the full size from both margins puts the marker's
		// bottom-right corner on the computed point.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				dpToPx(35), dpToPx(35));
		params.leftMargin = (int) position[0] - dpToPx(35);
		params.topMargin = (int) position[1] - dpToPx(35);

		satellite.setLayoutParams(params);

		if (snr < 10) {
			satellite.setBackgroundResource(R.drawable.circle_red);
		} else if (snr < 20) {
			satellite.setBackgroundResource(R.drawable.circle_orange);
		} else if (snr < 30) {
			satellite.setBackgroundResource(R.drawable.circle_yellow);
		} else {
			satellite.setBackgroundResource(R.drawable.circle_green);
		}
		satellite.setTextColor(Color.BLACK);
		satellite.setText("" + id);
		satellite.setPadding(0, 0, 0, 0);
		satellite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		satelliteButtons.add(satellite);
		skyMapContainer.addView(satellite);
	}

	private int dpToPx(int dp) {
		// Adds 0.5 before truncating to round to the nearest pixel, e.g. 35 dp at density 2.75 is
		// 96.25 + 0.5, giving 96 px.
		return (int) (dp * displayMetrics.density + 0.5);
	}

	// Maps azimuth/elevation onto the sky map: zenith in the center, horizon at the edge, north up
	private double[] calculatePosition(float azymuth, float elevation) {
		double distanceToCenter;
		double newAngle;
		// The container must already be laid out; with a width and height of 0 every position
		// comes out as 0, 0.
		float imageRadius = skyMapContainer.getWidth() / 2;

		// Marker margins are relative to the container, so its centre is taken in its own
		// coordinates, without its position in the parent.
		float centerdeltaX = skyMapContainer.getWidth() / 2;
		float centerdeltaY = skyMapContainer.getHeight() / 2;

		// b runs from 0 at the zenith (elevation 90) to 1 on the horizon (elevation 0), and the
		// 0.9 puts horizon markers at 90 percent of the radius; e.g. a 400 px wide container and
		// elevation 45 give a distance of 200 * 0.9 * 0.5 = 90.
		float b = 1 - (elevation / 90);

		distanceToCenter = imageRadius * 0.9 * b;
		newAngle = Math.toRadians(azymuth);
		// Subtracting 90 degrees makes azimuth 0 point up (cos 0, sin -1) and azimuth 90 point
		// right; with the numbers above and azimuth 90, x is 200 + 90 = 290 and y is the centre.
		newAngle -= Math.PI / 2;

		double x = (distanceToCenter * Math.cos(newAngle) + centerdeltaX);
		double y = (distanceToCenter * Math.sin(newAngle) + centerdeltaY);

		return new double[] { x, y };
	}

}
