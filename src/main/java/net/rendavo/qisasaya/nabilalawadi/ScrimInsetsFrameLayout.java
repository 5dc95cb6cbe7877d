/*
 * Frame layout that paints a drawable over the system-window insets it is given, so the area under
 * the status and navigation bars is shaded while child views lay out as usual. fitSystemWindows
 * stores a copy of the insets, and draw paints the drawable as four edge strips on top of the
 * children.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Takes the drawable at index 0 of the styleable array; if no TypedArray comes back, the
        // drawable stays null and draw never paints.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.
            ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing is switched off until insets arrive; fitSystemWindows switches it back on
        // whenever a drawable is present.
        setWillNotDraw(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null)
            return;
        final int count = canvas.save();
        // Undoes the scroll offset, so the strips stay fixed to the visible edges. restoreToCount
        // then removes the translation.
        canvas.translate(getScrollX(), getScrollY());
        // For width 1080, height 1920 and insets of top 63, bottom 126, left 0 and right 0: top
        // strip (0,0,1080,63), bottom strip (0,1794,1080,1920), and the side strips have zero
        // width.
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy, so later changes to the caller's Rect do not move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed here.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets an animated drawable's invalidations redraw this view; the callback is cleared
        // again on detach.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public interface OnInsetsCallback {
    }

    private OnInsetsCallback callback;

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.callback = callback;
    }
}
