/*
 * Static helpers that resolve a theme attribute to a resource, judge whether an overlay theme is
 * dark from its primary text colour, and pick a nearly opaque white or black to match.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes for the screens' accent colour.
 */
public class ThemeHelper {

    /**
     * @return the resource an attribute of the context's theme refers to, or 0
     */
    static int getThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references to the final value; an attribute missing from the
        // theme gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A dark overlay theme has light primary text.
     */
    static boolean isDarkOverlayTheme(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] { android.R.attr.textColorPrimary });
        // Black is the fallback, so a theme lacking the attribute counts as light.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        // Averages the three channels: white averages 255 and counts as dark, while a grey of 127
        // counts as light.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3 > 127;
    }

    static int getThemeColor(boolean dark) {
        // Alpha 0xDF leaves the colour slightly translucent.
        return dark ? 0xDFFFFFFF : 0xDF000000;
    }
}
