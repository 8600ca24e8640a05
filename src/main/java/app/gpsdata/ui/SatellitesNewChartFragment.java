/*
 * Shows the compass together with a chart inside an anchored bottom sheet, and sizes the sheet by
 * how many satellites are visible. onCreateView picks a light or dark layout from THEME_TYPE.
 * onViewCreated styles the new view and expands the sheet. onActivityCreated then runs
 * setupLayout, which binds the fields and precomputes two peek heights in pixels. Satellite
 * updates are run on the UI thread; each one hides the empty-state texts, shows the chart and
 * switches the sheet's peek height at ten satellites. Premium status and the
 * "show_satellites_system" preference decide whether the chart and the sheet are shown.
 */
package app.gpsdata.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.views.AnchorBottomSheetBehavior;
import com.rennenia.gpsdata.views.SatelliteNewChartView;
import com.rennenia.gpsdata.views.SatellitesCompassView;
import com.google.android.gms.ads.AdSize;

import prefs.AppPrefs;
import app.display.ViewStyler;
import lastSpeedTime.SecondPageContract;

import java.util.ArrayList;

public class SatellitesNewChartFragment extends SecondPageContract {
    private ViewGroup rootLayout;
    private TextView primaryText;
    private TextView secondaryText;
    private SatellitesCompassView compassView;
    private SatelliteNewChartView chartView;
    private AnchorBottomSheetBehavior bottomSheet;
    /**
     * Peek heights in pixels, computed once in setupLayout. updateSatellites chooses between them
     * by satellite count.
     */
    int peekHeightWhenMany;
    int peekHeightWhenFew;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible and the MainActivity host reports that no satellites are
        // being received, the empty state is shown.
        if (isVisibleToUser && isAdded() && !((MainActivity) getActivity()).isReceivingSatellites()) {
            showNoSatellites();
        }
    }

    private void setupLayout() {
        boolean premium = AppPrefs.isPremium(getActivity());
        this.rootLayout = getActivity().findViewById(R.id.rootView);
        this.primaryText = getActivity().findViewById(R.id.textView);
        this.secondaryText = getActivity().findViewById(R.id.textView_secondary);
        boolean systemVisible = false;
        this.chartView = getActivity().findViewById(R.id.satellitesChart);
        if (premium && AppPrefs.getPrefs(getContext()).getBoolean("show_satellites_system", false)) {
            systemVisible = true;
        }
        this.chartView.setSystemVisible(systemVisible);
        this.compassView = getActivity().findViewById(R.id.satellitesCompassView);
        this.compassView.setSystemVisible(systemVisible);
        // Non-premium users lose both the chart and its bottom sheet. refreshSettings can show
        // both again.
        if (!premium) {
            this.chartView.setVisibility(View.GONE);
            getActivity().findViewById(R.id.bottom_sheet).setVisibility(View.GONE);
        }

        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Converts with the factor densityDpi / 160. For example, at 480 dpi the factor is 3, so
        // 190 dp becomes 570 px.
        float headerHeight = dpToPx(190.0f, getActivity());
        float manyOffset = dpToPx(70.0f, getActivity());
        float fewOffset = dpToPx(150.0f, getActivity());
        // The banner ad only takes space in the non-premium version.
        int bannerHeight = !AppPrefs.isPremium(getActivity()) ? AdSize.SMART_BANNER.getHeightInPixels(getActivity()) : 0;
        // Converting to dp and back returns the same pixel value, apart from float rounding. For
        // example, with a 1920 px screen at 480 dpi and no banner: many = 1920 - 570 - 210 = 1140
        // px, and few = 1920 - 570 - 450 = 900 px.
        this.peekHeightWhenMany = (int) dpToPx(pxToDp(displayMetrics.heightPixels - headerHeight - bannerHeight - manyOffset, getActivity()), getActivity());
        this.peekHeightWhenFew = (int) dpToPx(pxToDp(displayMetrics.heightPixels - headerHeight - bannerHeight - fewOffset, getActivity()), getActivity());
    }

    /**
     * Inverse of dpToPx. At 160 dpi the factor is 1, so the value is unchanged.
     */
    private float pxToDp(float value, Context context) {
        return value / (context.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }

    private void applyTheme(View view) {
        // THEME_TYPE defaults to 1. Value 2 adds the mono font, and value 3 also paints the named
        // containers black and sets a background drawable. Any other value leaves the styling
        // alone.
        int themeType = AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE", 1);
        if (themeType == 2) {
            ViewStyler.applyMonoFont(getContext(), view);
        } else if (themeType == 3) {
            ViewStyler.applyMonoFont(getContext(), view);
            view.findViewById(R.id.satellitesChartContainer).setBackgroundColor(getContext().getResources().getColor(R.color.black));
            view.findViewById(R.id.bottom_sheet).setBackgroundColor(getContext().getResources().getColor(R.color.black));
            view.findViewById(R.id.navigation).setBackgroundColor(getContext().getResources().getColor(R.color.black));
            view.findViewById(R.id.satellitesChart).setBackgroundColor(getContext().getResources().getColor(R.color.black));
            view.findViewById(R.id.layout).setBackgroundResource(R.drawable.background_interstellar);
        }
        // The fields are set later in setupLayout, so the views are taken from the new view.
        SatellitesCompassView satellitesCompassView = view.findViewById(R.id.satellitesCompassView);
        // Whatever the theme, each custom view still gets the raw theme number, provided the
        // layout contains it.
        if (satellitesCompassView != null) {
            satellitesCompassView.setTheme(themeType);
        }
        SatelliteNewChartView satelliteNewChartView = view.findViewById(R.id.satellitesChart);
        if (satelliteNewChartView != null) {
            satelliteNewChartView.setTheme(themeType);
        }
    }


    @Override
    public void showChart() {
        this.chartView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshSettings() {
        // The bottom sheet is shown and hidden together with the chart, matching what setupLayout
        // does for non-premium users.
        boolean premium = AppPrefs.isPremium(getActivity());
        if (premium) {
            this.chartView.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.bottom_sheet).setVisibility(View.VISIBLE);
        } else {
            this.chartView.setVisibility(View.GONE);
            getActivity().findViewById(R.id.bottom_sheet).setVisibility(View.GONE);
        }
        boolean systemVisible = false;
        if (premium && AppPrefs.getPrefs(getContext()).getBoolean("show_satellites_system", false)) {
            systemVisible = true;
        }
        this.chartView.setSystemVisible(systemVisible);
        this.compassView.setSystemVisible(systemVisible);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setupLayout();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        try {
            // Only theme 1 gets the light layout. Every other value, including 2 and 3, inflates
            // the dark layout.
            if (AppPrefs.getPrefs(getContext()).getInt("THEME_TYPE", 1) == 1) {
                return layoutInflater.inflate(R.layout.fragment_satellites_new_chart, viewGroup, false);
            }
            return layoutInflater.inflate(R.layout.fragment_satellites_new_chart_dark, viewGroup, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        applyTheme(view);
        // The sheet is found through the activity and expanded every time the view is created.
        this.bottomSheet = AnchorBottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet));
        this.bottomSheet.setState(AnchorBottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void showNoSatellites() {
        // Gives the chart an empty list rather than null, which clears its data before it is
        // hidden.
        this.compassView.clearSatellites();
        this.chartView.setSatellitesList(new ArrayList<>());
        this.chartView.setVisibility(View.GONE);
        this.primaryText.setVisibility(View.VISIBLE);
        this.secondaryText.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateRotation(float rotation) {
        this.rootLayout.setRotation(rotation);
        // Counter-rotates the secondary text so that it stays level while the root layout turns.
        this.secondaryText.setRotation(-rotation);
        this.compassView.setCompassRotation(rotation);
    }

    @Override
    public void onSatellitesUpdated(final ArrayList satellites) {
        // runOnUiThread runs the update at once when already on the UI thread, and otherwise posts
        // it there, because the views may only be changed from that thread.
        getActivity().runOnUiThread(() -> updateSatellites(satellites));
    }

    private void updateSatellites(ArrayList satellites) {
        this.compassView.setSatellites(satellites);
        this.chartView.setVisibility(View.VISIBLE);
        this.primaryText.setVisibility(View.GONE);
        this.secondaryText.setVisibility(View.GONE);
        this.chartView.setSatellitesList(satellites);
        // The two tests exclude each other, so each update applies at most one height. For
        // example, 12 satellites give peekHeightWhenMany and 9 give peekHeightWhenFew. The
        // comparison skips setPeekHeight when the height would not change.
        if (satellites.size() > 9 && this.bottomSheet.getPeekHeight() != this.peekHeightWhenMany) {
            this.bottomSheet.setPeekHeight(this.peekHeightWhenMany);
        }
        if (satellites.size() < 10 && this.bottomSheet.getPeekHeight() != this.peekHeightWhenFew) {
            this.bottomSheet.setPeekHeight(this.peekHeightWhenFew);
        }
    }

    /**
     * Converts by densityDpi / 160. setupLayout uses it for the header and offset sizes and for
     * the peek heights.
     */
    public float dpToPx(float value, Context context) {
        return value * (context.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }
}
