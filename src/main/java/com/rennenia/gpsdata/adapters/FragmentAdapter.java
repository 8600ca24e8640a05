package com.rennenia.gpsdata.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.rennenia.applib.logic.Settings;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.fragments.FragmentGeocode;
import com.rennenia.gpsdata.fragments.FragmentInfo;
import com.rennenia.gpsdata.fragments.FragmentMap;
import com.rennenia.gpsdata.fragments.FragmentRadar;

/**
 * Pager with three pages, plus a fourth (position 3, the radar page) only while premium is set.
 * Each request for a page creates a fresh fragment, kept per position, so the getters below return
 * the latest one and null until the pager has asked for that page.
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {

    private CharSequence titles[];
    private Context context;
    private ViewPager viewPager;

    private FragmentInfo fragmentInfo;
    private FragmentGeocode fragmentGeocode;
    private FragmentMap fragmentMap;
    private FragmentRadar fragmentRadar;

    private boolean premium;

    private int[] drawableIds = {
            R.drawable.tab_first_selector,
            R.drawable.tab_second_selector,
            R.drawable.tab_third_selector,
            R.drawable.tab_fourth_selector
    };

    public FragmentAdapter(FragmentManager fm, CharSequence titles[], Context context, ViewPager viewPager) {
        super(fm);
        this.titles = titles;
        this.context = context;
        this.viewPager = viewPager;
        // Starting value only; setPremium changes it later and refreshes the pager.
        premium = Settings.isPremiumFreeVersion(context);
    }

    /**
     * Indexed by pager position 0–3; any other position throws ArrayIndexOutOfBoundsException.
     */
    public int getDrawableId(int position) {
        return drawableIds[position];
    }

    public void setPremium(boolean isPremium) {
        this.premium = isPremium;
        // The page count depends on premium, so the pager must be told to rebuild.
        notifyDataSetChanged();
    }

    public FragmentInfo getInfoFragment() {
        return fragmentInfo;
    }

    public FragmentGeocode getGeocodeFragment() {
        return  fragmentGeocode;
    }

    public FragmentMap getMapFragment() {
        return fragmentMap;
    }

    public FragmentRadar getFragmentRadar(){
        return fragmentRadar;
    }

    @Override
    public Fragment getItem(int i) {
        // A page the pager destroyed, e.g. on setPremium, is asked for again with its saved state
        // to restore, so the removed fragment is never handed back.
        switch (i) {
            case 0:
                fragmentInfo = new FragmentInfo();
                return fragmentInfo;
            case 1:
                fragmentGeocode = new FragmentGeocode();
                return fragmentGeocode;
            case 2:
                fragmentMap = new FragmentMap();
                return fragmentMap;
            case 3:
                fragmentRadar = new FragmentRadar();
                return fragmentRadar;
            // Out-of-range positions get a fresh FragmentInfo that is not cached or exposed by a
            // getter.
            default:
                return new FragmentInfo();
        }
    }


    /**
     * Treats every page as changed, so notifyDataSetChanged (for example from setPremium) rebuilds
     * all pages rather than keeping stale ones when the count goes between 3 and 4.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are always empty; the titles array is not used here.
        return "";
    }

    @Override
    public int getCount() {
        return premium ? 4 : 3;
    }
}
