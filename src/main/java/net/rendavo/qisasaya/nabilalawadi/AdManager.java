package net.rendavo.qisasaya.nabilalawadi;

import android.app.Activity;

/**
 * Stand-in for the app's ad service: it shows no ad and loads nothing.
 */
public class AdManager {

    static void onStop(Activity activity) {
    }
}
