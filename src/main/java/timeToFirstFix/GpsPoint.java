/*
 * A mutable holder for one saved place, filled by the constructor and changed by setters. Only two
 * flags exist, visible and target. The many accessor names all read or write one of these two, so
 * setting either flag through any name changes what all of that flag's other names return.
 */
package timeToFirstFix;

import com.google.android.gms.maps.model.LatLng;

/**
 * A saved place: its row id, name, position and colour, whether it shows on the radar
 * (column is_visible) and whether it is the one target (column is_target).
 */
public class GpsPoint {
    private int id;
    private String name;
    private LatLng latLng;
    private int color;
    /**
     * Backs isVisible, isEnabled and isSelected, and is written by setVisible, setEnabled and
     * setSaved.
     */
    private boolean visible;
    /**
     * Backs isTarget, isActive, isCurrent and isPrimary, and is written by setActive, setPrimary
     * and setConfirmed. Nothing in this class clears the flag on other places, so keeping a single
     * target is up to the caller.
     */
    private boolean target;

    public GpsPoint(int id, String name, LatLng latLng, int color, boolean visible, boolean target) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
        this.color = color;
        this.visible = visible;
        this.target = target;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    // Shown on the radar; the pages call it visible, enabled or selected.

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.visible = enabled;
    }

    public boolean isSelected() {
        return visible;
    }

    /**
     * Despite its name, this sets the radar flag, the same one setVisible writes.
     */
    public void setSaved(boolean saved) {
        this.visible = saved;
    }

    // The one target; the pages call it target, active, current, primary or confirmed.

    public boolean isTarget() {
        return target;
    }

    public boolean isActive() {
        return target;
    }

    public void setActive(boolean active) {
        this.target = active;
    }

    public boolean isCurrent() {
        return target;
    }

    public boolean isPrimary() {
        return target;
    }

    public void setPrimary(boolean primary) {
        this.target = primary;
    }

    /**
     * Writes the target flag, the same one setActive and setPrimary write.
     */
    public void setConfirmed(boolean confirmed) {
        this.target = confirmed;
    }
}
