/*
 * Lists radar locations in a RecyclerView, always placing the model flagged as target at index 0.
 * Each row shows the model's colour, name, coordinates in degrees, minutes and seconds, a
 * visibility icon and a target marker. Tapping a row, long-pressing it or pressing its edit button
 * opens a popup menu and stores that row's model in longClickedRadarModel. Menu actions then act
 * on that stored model through FragmentRadar or the option listener. So longClickedRadarModel is
 * the state shared between row clicks and menu handling.
 */
package com.rennenia.gpsdata.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.fragments.FragmentRadar;
import com.rennenia.gpsdata.interfaces.OnRadarModelOptionSelectedListener;
import com.rennenia.gpsdata.models.RadarModel;
import com.rennenia.gpsdata.views.CircleView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RadarRecyclerAdapter extends RecyclerView.Adapter<RadarRecyclerAdapter.MainViewHolder> {

    private List<RadarModel> radarModels;
    /**
     * Null until some row has been clicked, so the actions that read it check for null first.
     */
    private RadarModel longClickedRadarModel;
    private RecyclerView recyclerView;
    private FragmentRadar fragmentRadar;
    private Context context;

    private OnRadarModelOptionSelectedListener onRadarModelOptionSelectedListener;

    public RadarRecyclerAdapter(Context context, List<RadarModel> radarModels, FragmentRadar fragmentRadar,
                                OnRadarModelOptionSelectedListener onRadarModelOptionSelectedListener,
                                RecyclerView recyclerView) {
        this.context = context;
        // sortModels builds a new list, so reordering never changes the order of the caller's
        // list.
        this.radarModels = sortModels(radarModels);
        this.fragmentRadar = fragmentRadar;
        this.recyclerView = recyclerView;
        this.onRadarModelOptionSelectedListener = onRadarModelOptionSelectedListener;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MainViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_radar, parent, false));
    }

    @Override
    public void onBindViewHolder(final MainViewHolder holder, int position) {
        setupViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return radarModels.size();
    }

    /**
     * Picks the target by a full scan, so if several models are flagged the last one in list order
     * wins. It then appends every other model in its original relative order, e.g. [A, B(target),
     * C] becomes [B, A, C]. With no target, the result is a plain copy.
     */
    private List<RadarModel> sortModels(List<RadarModel> radarModels){
        RadarModel targetModel = null;

        for(RadarModel radarModel : radarModels){
            if(radarModel.isTarget()){
                targetModel = radarModel;
            }
        }

        List<RadarModel> sortedModels = new ArrayList<>();

        if(targetModel != null){
            sortedModels.add(targetModel);
        }

        for(RadarModel radarModel : radarModels){
            if(radarModel != targetModel){
                sortedModels.add(radarModel);
            }
        }

        return sortedModels;
    }

    /**
     * Unlike the constructor, this stores the given list as is, without sorting or notifying the
     * view.
     */
    public void setRadarModels(List<RadarModel> radarModels){
        this.radarModels = radarModels;
    }

    public RadarModel getLongClickedRadarModel() {
        return longClickedRadarModel;
    }

    /**
     * Re-sorts so the new target moves to index 0, then scrolls there so the user sees it, and
     * finally persists the change through the fragment.
     */
    public void setRadarModelAsTargetLocation(){
        if(longClickedRadarModel != null) {
            longClickedRadarModel.setTarget(true);
            radarModels = sortModels(radarModels);
            notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(0);
            fragmentRadar.updateLocationInDbFromLongClick(longClickedRadarModel);
        }
    }

    public void sortModels(){
        radarModels = sortModels(radarModels);
        notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    public void switchVisibility(){
        if(longClickedRadarModel != null) {
            onRadarModelOptionSelectedListener.onRadarModelVisibilityBtnClicked(longClickedRadarModel);
        }
    }

    public void removeLocation(RadarModel radarModel){
        // The index is read before removal because notifyItemRemoved needs the old position. If
        // the model is absent, indexOf gives -1 and remove leaves the list unchanged.
        int position = radarModels.indexOf(radarModel);
        radarModels.remove(radarModel);
        notifyItemRemoved(position);
    }

    public List<RadarModel> getRadarModels(){
        return radarModels;
    }

    public class MainViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        RelativeLayout mainLayout;
        CircleView circleView;
        TextView nameTv;
        TextView locationTv;
        ImageView targetImgView;
        Button visibleBtn;
        Button editBtn;

        public MainViewHolder(View view) {
            super(view);
            view.setOnCreateContextMenuListener(this);

            mainLayout = view.findViewById(R.id.list_row_radar_layout);
            circleView = view.findViewById(R.id.list_row_radar_circle_view);

            nameTv = view.findViewById(R.id.list_row_radar_data_name_tv);
            locationTv = view.findViewById(R.id.list_row_radar_data_location_tv);
            targetImgView = view.findViewById(R.id.list_row_radar_target_img_view);

            visibleBtn = view.findViewById(R.id.list_row_radar_visible_btn);
            editBtn = view.findViewById(R.id.list_row_radar_edit_btn);
        }

        /**
         * All four entries take the view's id as their item id.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.target_location);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.switch_visibility);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.edit);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.delete);
        }
    }

    /**
     * Listeners are set again on every bind so that each closure captures the model now at this
     * position. Without that, a recycled holder would act on the model it showed before.
     */
    private void setupViewHolder(final MainViewHolder holder, int position) {
        final RadarModel radarModel = radarModels.get(position);

        holder.circleView.setCircleColor(radarModel.getColor());
        holder.nameTv.setText(radarModel.getName());

        String[] latLng = formatLatLng(radarModel.getLocation().latitude, radarModel.getLocation().longitude);
        holder.locationTv.setText(latLng[0] + " " + latLng[1]);

        if(radarModel.isVisible()) {
            holder.visibleBtn.setBackgroundResource(R.drawable.ic_visible);
        } else {
            holder.visibleBtn.setBackgroundResource(R.drawable.ic_invisible);
        }

        if(radarModel.isTarget()) {
            holder.targetImgView.setVisibility(View.VISIBLE);
        } else {
            holder.targetImgView.setVisibility(View.GONE);
        }

        holder.visibleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadarModelOptionSelectedListener.onRadarModelVisibilityBtnClicked(radarModel);
            }
        });

        holder.editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the model after showing the popup is enough, because a menu item can
                // only be picked on a later user event.
                showPopup(holder.itemView, holder);
                longClickedRadarModel = radarModel;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, holder);
                longClickedRadarModel = radarModel;
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showPopup(view, holder);
                longClickedRadarModel = radarModel;
                return true;
            }
        });
    }

    /**
     * Builds hemisphere-suffixed strings from absolute values. For example, 12.3456 becomes
     * "12:20:44.16" from Location.convert, then 12°20'44.16, is cut to 12°20'44, and gets a quote
     * mark and N appended.
     */
    private String[] formatLatLng(double latitude, double longitude){
        // The hemisphere letter is chosen from the sign of the rounded arc-seconds. So a value
        // such as -0.0001 (-0.36 arc-seconds, which rounds to 0) is labelled N or E.
        int latSec = (int) Math.round(latitude * 3600);
        int lngSec = (int) Math.round(longitude * 3600);

        String latS = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        String lngS = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
        latS = latS.replaceFirst(":", "°");
        latS = latS.replaceFirst(":", "'");
        // Location.convert can use a comma as the decimal separator in some locales. It is turned
        // into a dot so that the truncation below finds it.
        latS = latS.replaceFirst(",", ".");
        try {
            // The seconds are truncated, not rounded. When there is no fractional part, indexOf
            // returns -1 and substring throws, and the catch keeps the string unchanged.
            latS = latS.substring(0, latS.indexOf('.'));
        } catch (Exception ex) {}
        latS = latS + "\"";
        lngS = lngS.replaceFirst(":", "°");
        lngS = lngS.replaceFirst(":", "'");
        lngS = lngS.replaceFirst(",", ".");
        try {
            lngS = lngS.substring(0, lngS.indexOf('.'));
        } catch (Exception ex) {}
        lngS = lngS + "\"";

        return new String[] {latS + (latSec >= 0 ? "N" : "S"), lngS + (lngSec >= 0 ? "E" : "W")};
    }

    /**
     * Highlights the row while the menu is open. The dismiss listener resets the background to
     * transparent whichever way the menu closes.
     */
    private void showPopup(View v, final MainViewHolder holder) {

        holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.colorHighlight));
        // The themed wrapper applies popupMenuStyle to the menu without changing the adapter's
        // context.
        Context wrapper = new ContextThemeWrapper(context, R.style.popupMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, v);

        setForceShowIcon(popupMenu);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.radar_menu, popupMenu.getMenu());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_target_location:
                        setRadarModelAsTargetLocation();
                        break;
                    case R.id.menu_show_hide_location:
                        switchVisibility();
                        break;
                    case R.id.menu_edit:
                        fragmentRadar.onRadarModelEditBtnClicked(longClickedRadarModel);
                        break;
                    // Deletion goes through the fragment. Removing the row from this list is done
                    // separately by removeLocation.
                    case R.id.menu_remove:
                        fragmentRadar.deleteRadarModel(longClickedRadarModel);
                        break;
                }

                return false;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    // Makes the popup menu show its item icons via the internal "mPopup" helper
    private void setForceShowIcon(PopupMenu popupMenu) {
        try {
            // The field holding the menu's popup helper is found by name among the declared
            // fields. setForceShowIcon is then called on it by reflection.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> popupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceShowIcon = popupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceShowIcon.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
