/*
 * Gives each screen a fixed start-up sequence. onCreate lets the subclass inflate its layout, then
 * wires the toolbar and up arrow and tints the status bar, and onPostCreate reports the primary
 * theme colour to the subclass. The subclass's answers to the abstract questions, such as whether
 * a parent is reachable, control both the up arrow and the home-item handling. While the screen is
 * resumed, a handler counts one second and then calls onDelayedAdLoad, which is empty here, so
 * only a subclass override does anything.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: it sets the content view through the setContentView() hook, makes the
 * layout's toolbar the action bar, offers up navigation to a parent screen and schedules the
 * delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Milliseconds from onResume to the onDelayedAdLoad call; a screen left before 1000 ms have
     * passed never reaches it, because onPause cancels the pending call.
     */
    private static final long AD_DELAY = 1000L;

    /**
     * Created when the activity is constructed, which the framework does on the main thread, so
     * the delayed ad load also runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity can navigate up: it can when it is not itself one of its parent
     * screens.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True only for an AndromoActivity whose parent list is not empty and does not hold its
         * own class name. For example, parents {"a.Main"} on class a.Detail gives true,
         * {"a.Detail"} gives false, and an empty array gives false.
         */
        boolean isAllowed(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents.length > 0 && !Arrays.asList(parents).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's colours, once known: background and text colour, -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because findViewById below finds the toolbar only after the subclass
        // has set its layout.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout with no R.id.toolbar view, or a subclass that turns the toolbar off, leaves the
        // default action bar alone, and no up arrow is set from here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The arrow appears only when the subclass reports a reachable parent, which is the
            // same test onOptionsItemSelected uses to handle a press on it.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Tints the status bar with the theme's colorPrimaryDark, or with -1 when the theme does
        // not resolve that attribute.
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // after the subclass has built its views
        onToolbarSwatchReady(themeColor(R.attr.colorPrimary), -1);
    }

    /**
     * Looks the attribute up in this screen's theme, following references, and returns its data,
     * or -1 when it cannot be resolved, which matches the -1 meaning "none" in
     * onToolbarSwatchReady.
     */
    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu).
     * @return whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The framework's answer is ignored; only the caller's show flag decides whether the menu
        // appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, so the screen below it in the task comes back; the parent
        // is never started from here. Every other item goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh one-second countdown, so onDelayedAdLoad runs only after the
        // screen has stayed in front for a full second.
        handler.postDelayed(delayedAdLoad, AD_DELAY);
    }

    @Override
    public void onPause() {
        // Cancels a countdown that has not fired yet, so a paused screen never gets the delayed
        // call.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    public void onDelayedAdLoad() {
    }
}
