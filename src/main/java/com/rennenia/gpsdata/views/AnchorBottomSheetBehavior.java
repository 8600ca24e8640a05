/*
 * Adds nothing to BottomSheetBehavior but a typed from() lookup, so pages can reach their sheets'
 * behavior as this class.
 */
package com.rennenia.gpsdata.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom sheet behavior of the satellites and map pages (layout_behavior of their sheets):
 * a material BottomSheetBehavior, with peek height and state set by the pages.
 */
public class AnchorBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public AnchorBottomSheetBehavior() {
        super();
    }

    /**
     * CoordinatorLayout calls this two-argument constructor when it builds the behavior that a
     * layout names.
     */
    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The AnchorBottomSheetBehavior of a child of a CoordinatorLayout. */
    @SuppressWarnings("unchecked")
    public static <V extends View> AnchorBottomSheetBehavior<V> from(V view) {
        // Throws ClassCastException when the view's params are not CoordinatorLayout params or its
        // behavior is another class, and returns null when it has no behavior.
        return (AnchorBottomSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
    }
}
