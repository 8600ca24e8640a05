/*
 * Walks a view tree recursively and styles its leaves: tinting EditText backgrounds, setting the
 * RobotoMono asset font on TextViews, or setting both a text color and that font. Each call has
 * its own try, so an exception on one view is printed and skipped while its siblings are still
 * styled.
 */
package app.display;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public abstract class ViewStyler {

    /**
     * color is a color resource id resolved through the Context; only EditText leaves are tinted,
     * and a ViewGroup's own background is left alone.
     */
    public static void applyTint(Context context, View v, int color){
        try {
            if (v instanceof ViewGroup){
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyTint(context, child, color);
                }
            }else if(v instanceof EditText){
                ((EditText)v).getBackground().setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void applyMonoFont(Context c, View v) {
        try {
            if (v instanceof ViewGroup){
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyMonoFont(c, child);
                }

            }else if(v instanceof TextView){
                // The font is loaded from assets again for every TextView, EditText included as a
                // subclass.
                Typeface typeface = Typeface.createFromAsset(c.getAssets(),"fonts/RobotoMono-Regular.ttf");
                ((TextView) v).setTypeface(typeface);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * color is a color resource id; unlike applyTint this reaches every TextView, EditText
     * included.
     */
    public static void applyTextColorAndFont(Context c, View view, int color){
        try {
            if (view instanceof ViewGroup){
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyTextColorAndFont(c, child, color);
                }
            }else if(view instanceof TextView){
                ((TextView) view).setTextColor(c.getResources().getColor(color));
                Typeface typeface = Typeface.createFromAsset(c.getAssets(),"fonts/RobotoMono-Regular.ttf");
                ((TextView) view).setTypeface(typeface);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
