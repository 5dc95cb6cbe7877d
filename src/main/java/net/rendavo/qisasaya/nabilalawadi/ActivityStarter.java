/*
 * Holds an activity and an intent so that starting that screen can be passed on as a Runnable, as
 * AdManager.showInterstitial takes it, and carried out later.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once an ad that may come first is done.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
