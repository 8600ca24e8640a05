// Stand-in for Google Play services' PlacePicker (play-services-places, whose picker service was
// shut down in 2019 and is not served). Only the members FragmentRadar calls.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;

public class PlacePicker {

    /** The action the Play services picker activity was started with. */
    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /**
         * The intent that starts the picker. With the service gone, no installed activity takes
         * it, so starting it fails and the caller's catch handles that.
         */
        public Intent build(Activity activity) {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            intent.setPackage("com.google.android.gms");
            return intent;
        }
    }
}
