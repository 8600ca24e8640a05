/*
 * A LinearLayout whose background is a rounded-rectangle GradientDrawable colored from a
 * MorphConfiguration. initView creates a default configuration, which starts white, and the
 * drawable. setConfiguration swaps in another configuration and recolors that same drawable.
 */
package com.rennenia.applib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.rennenia.gpsdata.R;

public class MorphView extends LinearLayout {
    private MorphConfiguration configuration;
    private GradientDrawable background;


    /**
     * Only the inflation constructor exists, so the view has to be built from a layout or given an
     * AttributeSet.
     */
    public MorphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        configuration = new MorphConfiguration();
        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(configuration.getBackgroundColor());
        // The radius is in pixels, not dp, so the rounding looks smaller on denser screens.
        background.setCornerRadius(5);
        setBackground(background);
    }

    public MorphConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(MorphConfiguration configuration) {
        this.configuration = configuration;
        // Recolors the existing drawable instead of making a new one, so the shape and radius stay
        // as initView set them.
        background.setColor(configuration.getBackgroundColor());
    }

    public void setMorphListener(MorphListener morphListener) {

    }

    public interface MorphListener {

    }

    /**
     * This is an inner, non-static class because defaultColor needs the view's getContext, so it
     * can only be created through a MorphView instance.
     */
    public class MorphConfiguration {
        private int morphWidth = 50;
        private int morphHeight = 50;
        private int startRadius = 40;
        private int endRadius = 40;
        private int backgroundColor = Color.WHITE;
        private int defaultColor = ContextCompat.getColor(getContext(), R.color.defaultColor);

        public int getBackgroundColor() {
            return backgroundColor;
        }
    }
}
