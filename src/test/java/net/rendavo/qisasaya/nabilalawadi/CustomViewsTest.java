/*
 * Checks two custom views in a Robolectric activity with native graphics, so drawing yields real
 * pixels. Each scrim layout receives insets of left 5, top 10, right 15 and bottom 20 on a 100 by
 * 100 view. It must consume them, paint those strips red and leave the middle transparent. The
 * scrolling text view must still report focus after clearFocus.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    /**
     * Measures and lays out exactly 100 by 100, so the strips sit at known places: rows 0 to 9 at
     * the top, 80 to 99 at the bottom, columns 0 to 4 on the left and 85 to 99 on the right.
     */
    private static void assertPaintsInsetStrips(Activity activity, ViewGroup scrim) {
        activity.setContentView(scrim);
        scrim.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scrim.layout(0, 0, 100, 100);
        // the framework hands the insets to fitSystemWindows, which consumes them
        WindowInsets left = scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build());
        assertTrue(left.isConsumed());

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        scrim.draw(new Canvas(bitmap));
        // Each sample lies inside one strip: y 5 is under 10, y 90 is at least 80, x 2 is under 5
        // and x 90 is at least 85.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));    // top
        assertEquals(Color.RED, bitmap.getPixel(50, 90));   // bottom
        assertEquals(Color.RED, bitmap.getPixel(2, 50));    // left
        assertEquals(Color.RED, bitmap.getPixel(90, 50));   // right
        assertEquals(0, bitmap.getPixel(50, 50));           // content area stays clear
    }

    @Test
    public void scrimLayoutsPaintTheirInsets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Opaque red, so the drawn strips equal Color.RED exactly.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        assertPaintsInsetStrips(activity, new ScrimInsetsFrameLayout(activity, attrs));
        assertPaintsInsetStrips(activity, new ScrimInsetsLinearLayout(activity, attrs));
        assertPaintsInsetStrips(activity, new ScrimInsetsRelativeLayout(activity, attrs));
    }

    @Test
    public void scrollingTextKeepsFocusAfterLosingIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView text = new ScrollingTextView(activity);
        text.setFocusable(true);
        activity.setContentView(text);
        text.requestFocus();
        // clearFocus must not leave the view unfocused.
        text.clearFocus();
        assertTrue(text.isFocused());
    }
}
