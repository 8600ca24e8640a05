/*
 * Declares what the saved-places page must offer to MainActivity and LocationAdapter, which hold
 * it only as this type. The one concrete piece is turning the place picker's result into an
 * onMapPicked call.
 */
package lastSpeedTime;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.rennenia.gpsdata.activities.PlacePickerActivity;
import com.rennenia.gpsdata.views.RadarView;

import app.ui.LocationAdapter;
import timeToFirstFix.GpsPoint;

/**
 * The fourth page (saved places with a radar). MainActivity reaches it through
 * MainPagerAdapter.getFourthFragment(), LocationAdapter through its row menu.
 */
public abstract class BaseFragment extends Fragment {

    /** Redraws the radar. */
    public abstract void refreshRadar();

    /** Shows the latest fix: accuracy and distance to the target. */
    public abstract void updateLocation(Location location);

    /** Turns the compass and the radar to the azimuth in degrees. */
    public abstract void onCompassRotate(float azimuth);

    /** A point picked in PlacePickerActivity, put into the open place dialog. */
    public abstract void onMapPicked(LatLng latLng);

    public abstract void onEditPlace(GpsPoint place);

    public abstract void confirmDelete(GpsPoint place);

    /** Makes the place (already flagged by the caller) the one target. */
    public abstract void activatePlace(GpsPoint place);

    public abstract boolean isDialogClosed();

    public abstract EditText getNameEdit();

    public abstract LocationAdapter getListAdapter();

    public abstract RadarView getRadarView();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1001 with RESULT_OK and non-null data reaches onMapPicked; every other
        // result stops after the super call.
        super.onActivityResult(requestCode, resultCode, data);
        // The pages start the picker with request code 1001.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            // Missing extras read as 0, so a result without them picks latitude 0, longitude 0.
            onMapPicked(new LatLng(data.getDoubleExtra(PlacePickerActivity.EXTRA_LATITUDE, 0),
                    data.getDoubleExtra(PlacePickerActivity.EXTRA_LONGITUDE, 0)));
        }
    }
}
