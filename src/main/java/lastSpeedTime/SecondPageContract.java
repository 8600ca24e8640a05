/*
 * Declares what MainActivity calls on the second page, whichever set is shown. The satellite list
 * is a raw ArrayList, so the type of its items is not checked.
 */
package lastSpeedTime;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The second page of either page set (SatellitesChartFragment, SatellitesNewChartFragment), as
 * MainActivity calls it: the satellites in view (SatelliteModel items), their absence, the
 * compass rotation and the premium/system settings.
 */
public abstract class SecondPageContract extends Fragment {

    public abstract void onSatellitesUpdated(ArrayList satellites);

    public abstract void showNoSatellites();

    /** The page's rotation in degrees: minus the compass azimuth, so north stays north. */
    public abstract void updateRotation(float rotation);

    public abstract void refreshSettings();

    public abstract void showChart();
}
