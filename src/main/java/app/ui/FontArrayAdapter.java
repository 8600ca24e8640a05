/*
 * Spinner adapter that shows one string array in the open dropdown and a second, parallel array in
 * the closed spinner, both as TextViews set in the RobotoMono font asset. getView and
 * getDropDownView hand off to newItemView and newDropDownView, which inflate a new layout on each
 * call, picked by the THEME_TYPE preference.
 */
package app.ui;

import prefs.AppPrefs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennenia.gpsdata.R;

public class FontArrayAdapter extends ArrayAdapter {
    private Context context;
    private String[] dropDownItems;
    private String[] items;

    /**
     * The superclass gets dropDownItems, so the item count comes from that array; items must be at
     * least as long, since newItemView indexes it at the same positions.
     */
    public FontArrayAdapter(Context context, int layoutResourceId, String[] dropDownItems, String[] items) {
        super(context, layoutResourceId, dropDownItems);
        this.context = context;
        this.dropDownItems = dropDownItems;
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return newDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return newItemView(position, convertView, parent);
    }

    @NonNull
    public View newDropDownView(int position, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // THEME_TYPE defaults to 1 when unset; 0 picks spinner_item_theme_1, 1 picks
        // spinner_item_theme_3, and any other value spinner_item_theme_2, so a stored 2 inflates
        // theme_2.
        View drop_down_item = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 0 ? R.layout.spinner_item_theme_1 :
                AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 1 ? R.layout.spinner_item_theme_3 : R.layout.spinner_item_theme_2, viewGroup, false);
        TextView item_title = drop_down_item.findViewById(R.id.spinner_item);
        // The typeface is created from assets on each call; the layout must hold a TextView with
        // id spinner_item, or setting its typeface fails.
        Typeface TF = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Regular.ttf");
        item_title.setTypeface(TF);
        item_title.setText(dropDownItems[position]);
        return drop_down_item;
    }

    @NonNull
    public View newItemView(int position, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // Same layout choice as newDropDownView; only the text source differs, taken from items
        // instead of dropDownItems.
        View item = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 0 ? R.layout.spinner_item_theme_1 :
                AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 1 ? R.layout.spinner_item_theme_3 : R.layout.spinner_item_theme_2, viewGroup, false);
        TextView item_title = item.findViewById(R.id.spinner_item);
        Typeface TF = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Regular.ttf");
        item_title.setTypeface(TF);
        item_title.setText(items[position]);
        return item;
    }
}
