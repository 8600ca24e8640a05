/*
 * RecyclerView adapter for a list of GpsPoint places that puts the point marked current at the top
 * whenever the list is built or refreshed. Each row shows a colored circle, the name and
 * degrees-minutes-seconds coordinates, styled by the THEME_TYPE preference. A tap, long press or
 * the menu button opens a themed PopupMenu and records that row's point in lastSelected; the menu
 * actions for edit, confirm, toggle and delete then act on lastSelected through BaseFragment and
 * PlaceCallbacks. The select button toggles its own row's point directly. confirmSelection and
 * refreshItems reorder the list, rebind every row and scroll back to the top.
 */
package app.ui;

import prefs.AppPrefs;

import lastSpeedTime.BaseFragment;
import lastSpeedTime.PlaceCallbacks;

import timeToFirstFix.GpsPoint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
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

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.views.CircleView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class LocationAdapter
        extends RecyclerView.Adapter<LocationAdapter.ItemViewHolder> {
    /**
     * Holds GpsPoint objects; it is always a new ArrayList built by orderSelectedFirst, so
     * removeItem and reordering never touch the list passed to the constructor.
     */
    private List items;
    private BaseFragment actionListener;
    private Context context;

    /**
     * Point of the row whose menu was opened last; stays null until a menu has been opened, which
     * confirmSelection and onSelectedAction check for.
     */
    private GpsPoint lastSelected;
    private RecyclerView recyclerView;
    private PlaceCallbacks clickListener;

    public LocationAdapter(Context context, List<GpsPoint> items, BaseFragment actionListener, PlaceCallbacks clickListener, RecyclerView recyclerView) {
        this.context = context;
        this.items = orderSelectedFirst(items);
        this.actionListener = actionListener;
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;
    }

    /**
     * Builds display strings from absolute values, with the hemisphere from the sign. Example: lat
     * -12.5824 converts to 12:34:56.64, becomes 12°34'56.64, is cut at the decimal point to
     * 12°34'56, then ends as 12°34'56"S.
     */
    private String[] formatCoordinates(double lat, double lng) {
        String koordyX = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS);
        String koordyY = Location.convert(Math.abs(lng), Location.FORMAT_SECONDS);

        koordyX = koordyX.replaceFirst(":", "°").replaceFirst(":", "'");

        // Location.convert can write the fractional seconds with a comma in some locales, so
        // either separator is searched; if neither occurs, indexOf gives -1, substring throws, and
        // the string is kept whole.
        int separatorXComaIndex = koordyX.contains(",") ? koordyX.indexOf(',') : koordyX.indexOf('.');
        try {
            koordyX = koordyX.substring(0, separatorXComaIndex);//truncate after .
        } catch (Exception ignored) {
        }
        koordyY = koordyY.replaceFirst(":", "°").replaceFirst(":", "'");

        int separatorYComaIndex = koordyY.contains(",") ? koordyY.indexOf(',') : koordyY.indexOf('.');
        try {
            koordyY = koordyY.substring(0, separatorYComaIndex);
        } catch (Exception ignored) {
        }
        // The seconds mark and hemisphere letter go on after truncation; a value of exactly zero
        // counts as N or E.
        koordyX += "\"";
        koordyY += "\"";

        String strXpoz = lat >= 0 ? "N" : "S";
        String strYpoz = lng >= 0 ? "E" : "W";
        koordyX += strXpoz;
        koordyY += strYpoz;
        return new String[]{koordyX, koordyY};
    }

    /**
     * Finds the PopupMenu's private mPopup helper by reflection and calls its public
     * setForceShowIcon(true) so menu icons are drawn; it returns quietly if the field is missing,
     * and any other failure is only printed.
     */
    private void forceMenuIcons(PopupMenu popup) {
        try {
            Field mPopupField = null;
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    mPopupField = field;
                    break;
                }
            }
            if (mPopupField == null) {
                return;
            }
            mPopupField.setAccessible(true);
            Object menuPopupHelper = mPopupField.get(popup);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                    .getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up the row views once per inflated layout and registers itself as the row's
     * context-menu builder.
     */
    public class ItemViewHolder
            extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        Button menuButton, selectButton;
        View divider;
        CircleView colorCircle;
        TextView titleText, coordinatesText;
        ImageView iconImage;
        RelativeLayout containerLayout, rootLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnCreateContextMenuListener(this);
            containerLayout = itemView.findViewById(R.id.container_layout);
            rootLayout = itemView.findViewById(R.id.root_layout);
            colorCircle = itemView.findViewById(R.id.color_circle);
            titleText = itemView.findViewById(R.id.title_text);
            coordinatesText = itemView.findViewById(R.id.coordinates_text);
            iconImage = itemView.findViewById(R.id.icon_image);
            selectButton = itemView.findViewById(R.id.select_button);
            menuButton = itemView.findViewById(R.id.menu_button);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // All four entries take the clicked view's id as their item id, so they share one id
            // and differ only by title.
            menu.add(Menu.NONE, v.getId(), 0, R.string.select);
            menu.add(Menu.NONE, v.getId(), 0, R.string.edit);
            menu.add(Menu.NONE, v.getId(), 0, R.string.delete);
            menu.add(Menu.NONE, v.getId(), 0, R.string.cancel);
        }
    }

    /**
     * Fills a reused holder for position pos and reattaches every listener, since each listener
     * captures this row's item and holder.
     */
    private void bindItem(final ItemViewHolder holder, int pos) {
        final GpsPoint item = (GpsPoint) items.get(pos);
        holder.colorCircle.setCircleColor(item.getColor());
        holder.titleText.setText(item.getName());
        // Themes 0 and 1 (1 is the default) tint the title and icon background with the point's
        // color; higher themes switch title and coordinates to the RobotoMono font.
        if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) <= 1) {
            holder.titleText.setTextColor(item.getColor());
            // mutate() gives this view its own drawable state, so the color filter does not spread
            // to other views sharing the drawable.
            holder.iconImage.getBackground().mutate().setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            Typeface TF = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Regular.ttf");
            holder.titleText.setTypeface(TF);
            holder.coordinatesText.setTypeface(TF);
        }
        String[] coordinates = formatCoordinates(item.getLatLng().latitude, item.getLatLng().longitude);
        holder.coordinatesText.setText(coordinates[0] + " " + coordinates[1]);

        // Selected points get a filled place icon and others an empty one; theme 0 uses the first
        // drawable pair and every other theme the _2 pair.
        holder.selectButton.setBackgroundResource(item.isSelected() ? AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 0 ? R.drawable.place_icon : R.drawable.place_icon_2 : AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 0 ? R.drawable.place_icon_empty : R.drawable.place_icon_empty_2);
        // The current point is fully opaque with its icon shown and divider hidden; others are
        // dimmed to 30% alpha. Alpha, icon visibility and divider are set in both branches so a
        // reused holder drops the previous row's look.
        if (item.isCurrent()) {
            holder.iconImage.setVisibility(View.VISIBLE);

            // Not every row layout needs a divider, so it is null-checked.
            if (holder.divider != null)
                holder.divider.setVisibility(View.GONE);

            if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) <= 1) {
                holder.iconImage.getBackground().mutate().setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
            } else if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) > 1) {
                // For themes above 1 the title background also marks the current row, and the
                // other branch restores equiv_background.
                holder.titleText.setBackgroundColor(context.getResources().getColor(R.color.equiv_hover));

            }
            holder.titleText.setAlpha(1f);
            holder.colorCircle.setAlpha(1f);
            holder.coordinatesText.setAlpha(1f);

        } else {
            holder.iconImage.setVisibility(View.GONE);
            if (holder.divider != null)
                holder.divider.setVisibility(View.VISIBLE);

            holder.titleText.setAlpha(0.3f);
            if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) > 1) {
                holder.titleText.setBackgroundColor(context.getResources().getColor(R.color.equiv_background));
            }
            holder.colorCircle.setAlpha(0.3f);
            holder.coordinatesText.setAlpha(0.3f);
        }
        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling goes straight to PlaceCallbacks and leaves lastSelected unchanged.
                clickListener.onPlaceToggled(item);
            }

        });
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is anchored to the whole row, not the button; lastSelected is set right
                // after the popup is shown, before any menu item can be picked.
                showItemMenu(holder.itemView, holder);
                lastSelected = item;
            }

        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(v, holder);
                lastSelected = item;
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showItemMenu(v, holder);
                lastSelected = item;
                return true;
            }

        });
    }

    private void showItemMenu(View view, final ItemViewHolder holder) {
        // Shades the row while its menu is open; the dismiss listener below clears it again.
        holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.sub_shadow));

        // A THEME_TYPE outside 0 to 3 leaves style at 0 when the theme wrapper is built.
        int style = 0;

        if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 0) {
            style = R.style.MyPopupMenu;
        } else {
            if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 1) {
                style = R.style.MyPopupMenu_2;
            } else {
                if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 2) {
                    style = R.style.MyPopupMenu_3;
                } else {
                    if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 3)
                        style = R.style.MyPopupMenu_4;
                }
            }
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, style);
        PopupMenu popup = new PopupMenu(wrapper, view);
        forceMenuIcons(popup);
        MenuInflater inflater = popup.getMenuInflater();
        // Theme 0 inflates place_item_menu and any positive theme place_item_menu_2; a negative
        // value inflates no items.
        if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 0) {
            inflater.inflate(R.menu.place_item_menu, popup.getMenu());
        } else if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) > 0) {
            inflater.inflate(R.menu.place_item_menu_2, popup.getMenu());
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each action reads lastSelected rather than a captured item, so it works on
                // whichever row opened the menu last.
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        actionListener.onEditPlace(lastSelected);
                        break;
                    case R.id.action_confirm:
                        confirmSelection();
                        break;
                    case R.id.action_selected:
                        onSelectedAction();
                        break;
                    case R.id.action_delete:
                        actionListener.confirmDelete(lastSelected);
                        break;
                }
                return false;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Undoes the sub_shadow highlight set at the start of showItemMenu.
                holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }


    /**
     * Returns a new list with the current point first and the rest in their original order.
     * Example: [A, B(current), C] becomes [B, A, C]. If several points are current, the last one
     * found goes first; with none, the copy keeps the input order.
     */
    private List orderSelectedFirst(List items) {
        GpsPoint selected = null;
        for (Object spot : items) {
            if (((GpsPoint) spot).isCurrent()) {
                selected = (GpsPoint) spot;
            }
        }
        List ordered = new ArrayList();
        if (selected != null) {
            ordered.add(selected);
        }
        for (Object spot : items) {
            // Comparison is by reference, so every occurrence of that same object is left out of
            // the tail.
            if (spot != selected) {
                ordered.add(spot);
            }
        }
        return ordered;
    }

    public GpsPoint getLastSelected() {
        return lastSelected;
    }

    public List getItems() {
        return items;
    }

    public void bindHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // THEME_TYPE 0, 1 and 2 pick list_item_theme_1, _3 and _2; any other value, such as 3,
        // reuses the theme_2 layout and repaints its container with theme3_lighter.
        if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 0) {
            return new ItemViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.list_item_theme_1, parent, false));
        } else {
            if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 1) {
                return new ItemViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_item_theme_3, parent, false));
            } else {

                if (AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1) == 2) {
                    return new ItemViewHolder(LayoutInflater.from(context)
                            .inflate(R.layout.list_item_theme_2, parent, false));
                } else {
                    ItemViewHolder holder = new ItemViewHolder(LayoutInflater.from(context)
                            .inflate(R.layout.list_item_theme_2, parent, false));
                    holder.containerLayout.setBackgroundColor(context.getResources().getColor(R.color.theme3_lighter));
                    return holder;
                }
            }
        }
    }

    public void removeItem(GpsPoint itemToRemove) {
        // The position is read before removal, while the point is still in the list, so
        // notifyItemRemoved animates out the right row.
        int position = items.indexOf(itemToRemove);
        items.remove(itemToRemove);
        notifyItemRemoved(position);
    }

    /**
     * Marks lastSelected confirmed and saved, reorders so a current point moves to the top,
     * redraws the whole list and scrolls up, then passes the point to activatePlace; does nothing
     * if no menu has been opened.
     */
    public void confirmSelection() {
        if (lastSelected != null) {
            lastSelected.setConfirmed(true);
            lastSelected.setSaved(true);
            items = orderSelectedFirst(items);
            notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
            actionListener.activatePlace(lastSelected);
        }
    }

    /**
     * Same reorder, full redraw and scroll as confirmSelection, without changing any point's
     * flags.
     */
    public void refreshItems() {
        items = orderSelectedFirst(items);
        notifyDataSetChanged();
        recyclerView.scrollToPosition(0);

    }


    public void onSelectedAction() {
        if (lastSelected != null) {
            // Uses the same callback as a row's select button, applied to the point whose menu was
            // open.
            clickListener.onPlaceToggled(lastSelected);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindHolder(holder, position);
    }
}
