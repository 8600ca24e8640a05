/*
 * Declares what MainActivity needs from the third page: a map and the two per-fix updates are
 * abstract, and everything else has an empty default that a page may override. Code that calls
 * setDarkTheme, applyTextColor, initMap, onFixLost or hidePanel on a page that does not override
 * them gets no effect and no error.
 */
package lastSpeedTime;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;

/**
 * The third page of either page set (SunMapFragment, MapInfoFragment), as MainActivity calls it:
 * each fix goes to updateCoordinates and updateAddress. The other members are used by one page
 * only and do nothing on the other.
 */
public abstract class MapBaseFragment extends Fragment {

    public abstract GoogleMap getMap();

    /** Shows what the page shows for the position: sun times, and coordinates where it has them. */
    public abstract void updateCoordinates(double latitude, double longitude);

    /** Looks up the street address of the position with the Geocoder. */
    public abstract void updateAddress(double latitude, double longitude);

    public void onFixLost() {
    }

    /** Text colours for the dark (true) or light (false) theme. */
    public void setDarkTheme(boolean darkTheme) {
    }

    /** Sunrise and sunset colours for a small (true) or normal (false) screen. */
    public void applyTextColor(boolean isSmallScreen) {
    }

    /** Builds the map again if it has not loaded, e.g. once the location permission is granted. */
    public void initMap() {
    }

    /**
     * False by default, so a page with no panel never claims one and a caller never needs to call
     * hidePanel for it.
     */
    public boolean isPanelShown() {
        return false;
    }

    public void hidePanel() {
    }
}
