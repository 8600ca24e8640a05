/*
 * Static helpers for the saved-places tests. save and stored go straight to the app's
 * LocationDatabase, while chooseInRowMenu and chooseInContextMenu drive menus as the UI would. The
 * menu helpers end with idle, so the effects of the choice are in place before any assertion.
 */
package app.gpsdata.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import app.db.LocationDatabase;
import timeToFirstFix.GpsPoint;

/** What the tests of the two saved-places pages (PlacesPageTest, PointEditorPageTest) share. */
final class SavedPlacesTestSupport {

    /**
     * No instances are made; only the static helpers are used.
     */
    private SavedPlacesTestSupport() {
    }

    static void idle() {
        // Runs the main looper 100 ms ahead, so tasks posted with short delays run as well as
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void save(String name, double lat, double lon, boolean visible, boolean target) {
        // Every saved point gets id 0 and the colour red; visible and target are passed through as
        // given.
        new LocationDatabase(RuntimeEnvironment.getApplication())
                .insertLocation(new GpsPoint(0, name, new LatLng(lat, lon), Color.RED, visible, target));
    }

    static List<GpsPoint> stored() {
        return new LocationDatabase(RuntimeEnvironment.getApplication()).getAllLocations();
    }

    /** Opens a row's popup menu and picks an item in it, as a tap would. */
    static void chooseInRowMenu(RecyclerView list, int row, int itemId) {
        // The row must be laid out, or findViewHolderForAdapterPosition returns null and this call
        // throws.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        // The popup is the newest window, the last root in WindowManagerGlobal's mViews list, and
        // its first ListView holds the menu items.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks every entry whose MenuItem id matches; if none matches, nothing is picked.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, itemId);
            }
        }
        idle();
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null if there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses a coordinates block of the dialog and picks an item of its context menu. */
    static void chooseInContextMenu(Activity activity, Dialog dialog, int layoutId, int itemId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the view's context-menu listener, and the
        // item is then fired by its id.
        dialog.findViewById(layoutId).createContextMenu(menu);
        menu.performIdentifierAction(itemId, 0);
        idle();
    }
}
