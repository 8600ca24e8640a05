/*
 * Shows live satellites on a compass view and, for premium users only, on a chart view. Both views
 * are looked up through the activity in bindViews, which onActivityCreated runs, so every other
 * method here needs that call to have happened first. Two inputs decide what the chart shows: the
 * premium flag and the "show_satellites_system" preference. The settings dialog writes that
 * preference, and refreshSettings applies it again to both views. Satellite updates hide the
 * empty-state text and pass the list to both views, while showNoSatellites clears the compass and
 * shows the text again.
 */
package app.gpsdata.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.activities.MainActivity;
import com.rennenia.gpsdata.views.SatelliteChartView;
import com.rennenia.gpsdata.views.SatellitesCompassView;

import prefs.AppPrefs;
import lastSpeedTime.SecondPageContract;

import java.util.ArrayList;

public class SatellitesChartFragment extends SecondPageContract implements View.OnClickListener {

    protected RelativeLayout rootLayout;
    protected ImageView iconView;
    protected SatelliteChartView chartView;
    protected DisplayMetrics displayMetrics;
    private TextView emptyText;
    private SatellitesCompassView compassView;

    /**
     * Saves the checkbox state under the same key that bindViews and refreshSettings read. It then
     * applies the value at once, so both views change while the dialog is still open.
     */
    private void onSystemVisibilityChanged(CompoundButton compoundButton, boolean checked) {
        AppPrefs.getPrefs(getContext()).edit().putBoolean("show_satellites_system", checked).commit();
        refreshSettings();
    }

    public void displaySettings() {
        // Returns silently when the fragment has no activity or is not added, because the builder
        // and the inflater both need a live context.
        if (getActivity() != null && isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.settings_dialog, null, false);
            builder.setView(dialogView);
            // The button only closes the dialog, because the checkbox listener has already saved
            // each change as it was made.
            builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            Dialog dialog = builder.create();
            // Non-premium users get the inflated layout as it is, without the list or the checkbox
            // being made visible.
            if (AppPrefs.isPremium(getContext())) {
                // Raw list of Pair items, each holding a label and a drawable resource id. The
                // adapter's getView reads them back as first and second.
                ArrayList systems = new ArrayList();
                systems.add(new Pair(" GPS [GPS]", R.drawable.gps));
                systems.add(new Pair(" GLONASS [GLO]", R.drawable.glonass));
                systems.add(new Pair(" QZSS [QZS]", R.drawable.qzss));
                systems.add(new Pair(" BEIDOU [BEI]", R.drawable.beidou));
                systems.add(new Pair(" GALLILEO [GAL]", R.drawable.gallileo));
                systems.add(new Pair(" IRNSS [IRN]", R.drawable.irnss));
                ListView listView = dialogView.findViewById(R.id.listView);
                ArrayAdapter<Pair<String, Integer>> adapter = new ArrayAdapter<Pair<String, Integer>>(getContext(), R.layout.feature_list_element_system_satellites, R.id.textViewSatellites, systems) {
                    @Override
                    public View getView(int position, View view, ViewGroup viewGroup) {
                        // super.getView reuses or inflates the row and fills the text view from
                        // the item's toString. The next lines overwrite that text with the label
                        // alone and set the icon.
                        View row = super.getView(position, view, viewGroup);
                        TextView textView = row.findViewById(R.id.textViewSatellites);
                        textView.setText(getItem(position).first);
                        textView.setTextColor(Color.LTGRAY);
                        ((ImageView) row.findViewById(R.id.imageViewSatellites)).setImageResource(getItem(position).second);
                        return row;
                    }
                };
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setTextColor(Color.LTGRAY);
                // The initial state comes from the stored preference, which defaults to false, so
                // a first opening shows the box unchecked.
                checkBox.setChecked(AppPrefs.getPrefs(getContext()).getBoolean("show_satellites_system", false));
                // The listener is attached after setChecked, so setting the initial state does not
                // write the preference back.
                checkBox.setOnCheckedChangeListener((compoundButton, checked) -> SatellitesChartFragment.this.onSystemVisibilityChanged(compoundButton, checked));
            }
            dialog.show();
        }
    }

    @Override
    public void showChart() {
        this.chartView.setVisibility(View.VISIBLE);
    }


    @Override
    public void refreshSettings() {
        // Showing system information needs both premium and the preference. For example, with
        // premium false and the preference stored as true, the chart is GONE and systemVisible
        // stays false.
        boolean premium = AppPrefs.isPremium(getActivity());
        if (premium) {
            this.chartView.setVisibility(View.VISIBLE);
        } else {
            this.chartView.setVisibility(View.GONE);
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
        // Runs after super so that getActivity is available. The lookups need the fragment's
        // layout to already be part of the activity's view hierarchy.
        bindViews();
    }


    @Override
    public void onClick(View view) {
        // Only the settings action is handled here. bindViews registers this fragment as that
        // view's click listener.
        if (view.getId() == R.id.action_settings) {
            displaySettings();
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_satellites_chart, viewGroup, false);
    }


    @Override
    public void showNoSatellites() {
        // Leaves the chart's visibility and data unchanged. Only the compass is cleared.
        this.compassView.clearSatellites();
        this.emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateRotation(float rotation) {
        // The empty text is turned back by the same angle. For example, at 90 the root turns 90
        // and the text turns -90, so the text stays level on screen.
        this.rootLayout.setRotation(rotation);
        this.emptyText.setRotation(-rotation);
        this.compassView.setCompassRotation(rotation);
    }

    @Override
    public void onSatellitesUpdated(ArrayList satellites) {
        // Only premium users get the chart shown again here, so a hidden chart stays GONE for
        // everyone else.
        if (AppPrefs.isPremium(getActivity())) {
            this.chartView.setVisibility(View.VISIBLE);
        }
        this.emptyText.setVisibility(View.GONE);
        this.compassView.setSatellites(satellites);
        this.chartView.setSatellitesList(satellites);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Casts the host to MainActivity. When the page becomes visible while no satellites are
        // being received, it switches to the empty state.
        if (isVisibleToUser && isAdded() && !((MainActivity)getActivity()).isReceivingSatellites()) {
            showNoSatellites();
        }
    }

    protected void bindViews() {
        boolean premium = AppPrefs.isPremium(getActivity());
        this.rootLayout = getActivity().findViewById(R.id.rootView);
        this.iconView = getActivity().findViewById(R.id.iconSmartBanner);
        this.emptyText = getActivity().findViewById(R.id.textView_secondary);
        getActivity().findViewById(R.id.action_settings).setOnClickListener(this);
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        this.chartView = getActivity().findViewById(R.id.satellitesChart);
        boolean systemVisible = false;
        // The chart receives the combined premium-and-preference value directly, and the compass
        // gets the same value through systemVisible below.
        this.chartView.setSystemVisible(premium && AppPrefs.getPrefs(getContext()).getBoolean("show_satellites_system", false));
        if (!premium) {
            this.chartView.setVisibility(View.GONE);
        }
        this.compassView = getActivity().findViewById(R.id.satellitesCompassView);
        if (premium && AppPrefs.getPrefs(getContext()).getBoolean("show_satellites_system", false)) {
            systemVisible = true;
        }
        this.compassView.setSystemVisible(systemVisible);
        // The compass is always given theme 0 here, regardless of any stored theme preference.
        this.compassView.setTheme(0);
    }

}
