/*
 * Gives screens static ad hooks for banners, interstitials, restarts and stops. All of them are
 * empty except showInterstitial, which calls the starter's run() at once, so the next screen
 * always opens straight away.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: it shows no ad, loads nothing, and runs the ActivityStarter it
 * is given at once.
 */
public class AdManager {

    static void loadBannerAd(Activity activity, LinearLayout container) {
    }

    static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    static void onActivityRestart() {
    }

    static void onStop(Activity activity) {
    }
}
