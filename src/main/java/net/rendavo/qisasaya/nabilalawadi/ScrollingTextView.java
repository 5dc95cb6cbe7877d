package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Simple extension of TextView which always returns "true" for "isFocused"
 * method. This allows TextViews to show the "marqueed" effect without having
 * to really be focused.
 */
public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Focus loss never reaches the superclass, so losing focus does not stop the marquee.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
	                              Rect previouslyFocusedRect) {
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * Likewise, window focus loss is not passed on, so the marquee keeps running.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			super.onWindowFocusChanged(hasFocus);
	}
}
