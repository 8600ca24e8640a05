/*
 * Pager adapter that supplies three top-level pages, plus a fourth on large screens or wide
 * layouts. Each page's fragment is created lazily and kept in a typed field that other code reads
 * through the getters. resetFragments replaces all four with either the default set or an
 * alternate set, and because getItemPosition returns POSITION_NONE the pager then rebuilds its
 * pages from the new fields. getIconRes gives each position its tab icon.
 */
package app.ui;

import app.gpsdata.ui.CoordinateFragment;
import app.gpsdata.ui.GpsRadarFragment;
import app.gpsdata.ui.MapInfoFragment;
import app.gpsdata.ui.PointEditorFragment;
import app.gpsdata.ui.RadarFixFragment;
import app.gpsdata.ui.SatellitesChartFragment;
import app.gpsdata.ui.SatellitesNewChartFragment;
import app.gpsdata.ui.SunMapFragment;

import lastSpeedTime.BaseFragment;
import lastSpeedTime.BaseSensorFragment;
import lastSpeedTime.MapBaseFragment;
import lastSpeedTime.SecondPageContract;

import prefs.AppPrefs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rennenia.gpsdata.R;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private BaseFragment fourthFragment;
    private BaseSensorFragment firstFragment;
    private SecondPageContract secondFragment;
    private MapBaseFragment thirdFragment;
    /**
     * One icon per position including the extra page; getIconRes indexes it directly, so only
     * positions 0 to 3 are valid.
     */
    private int[] iconResIds = {R.drawable.ic_gps, R.drawable.ic_stats, R.drawable.ic_map, R.drawable.ic_my_locations};
    private CharSequence[] titles;
    private Context context;
    private ViewPager viewPager;
    private boolean showExtraPage;

    public MainPagerAdapter(
            FragmentManager fragmentManager, CharSequence[] titles,
            Context context, ViewPager pager) {

        super(fragmentManager);
        this.titles = titles;
        this.context = context;
        this.viewPager = pager;
        // Decided once here from screen size and layout; setShowExtraPage can change it later.
        showExtraPage = AppPrefs.isLargeScreen(context) || AppPrefs.isWideLayout(context);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the pager call getItem again after each
        // notifyDataSetChanged, so replaced fragments appear.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return showExtraPage ? 4 : 3;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Each slot returns its cached fragment and creates the default one only while the field
        // is null; after resetFragments the fields already hold the new set. Unknown positions get
        // a new RadarFixFragment that is not cached.
        Fragment fragment;
        switch (position) {
            case 0:
                if (firstFragment == null) {
                    firstFragment = new RadarFixFragment();
                }
                fragment = firstFragment;
                break;
            case 1:
                if (secondFragment == null) {
                    secondFragment = new SatellitesChartFragment();
                }
                fragment = secondFragment;
                break;
            case 2:
                if (thirdFragment == null) {
                    thirdFragment = new SunMapFragment();
                }
                fragment = thirdFragment;

                break;
            case 3:
                if (fourthFragment == null) {
                    fourthFragment = new CoordinateFragment();
                }
                fragment = fourthFragment;

                break;
            default:
                fragment = new RadarFixFragment();
        }
        return fragment;
    }

    /**
     * 0 restores the default set and 1 to 3 install the alternate set; any other value keeps the
     * current fragments but still refreshes. Example: resetFragments(2) makes GpsRadarFragment the
     * first page and moves the pager back to page 0.
     */
    public void resetFragments(int positionToReset) {
        switch (positionToReset) {
            case 0:
                firstFragment = new RadarFixFragment();
                secondFragment = new SatellitesChartFragment();
                thirdFragment = new SunMapFragment();
                fourthFragment = new CoordinateFragment();

                break;
            case 1:
            case 2:
            case 3:
                firstFragment = new GpsRadarFragment();
                secondFragment = new SatellitesNewChartFragment();
                thirdFragment = new MapInfoFragment();
                fourthFragment = new PointEditorFragment();
                break;
        }
        // Notifies before moving to page 0 so the pager has rebuilt its pages from the new fields.
        notifyDataSetChanged();
        viewPager.setCurrentItem(0);
    }

    public int getIconRes(int position) {
        return iconResIds[position];
    }

    public BaseFragment getFourthFragment() {
        return fourthFragment;
    }

    public SecondPageContract getSecondFragment() {
        return secondFragment;
    }

    public BaseSensorFragment getFirstFragment() {
        return firstFragment;
    }

    public MapBaseFragment getThirdFragment() {
        return thirdFragment;
    }

    public void setShowExtraPage(boolean showExtraPage) {
        // Changing the flag changes getCount, so the pager is notified to add or drop the fourth
        // page.
        this.showExtraPage = showExtraPage;
        notifyDataSetChanged();
    }
}
