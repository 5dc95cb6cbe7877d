/*
 * Looks up display names: the resource id of the application label, a string by id, and the label
 * of a screen listed by class name in the activity_000_classes array.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Names of the app and of its podcast screens.
 */
public class NameResolver {

    static int getDefaultTitleId(Context context) {
        // labelRes is 0 when the manifest gives the label as a literal string and not as a
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }

    /**
     * @return the index of the screen class in activity_000_classes, or -1
     */
    static int lookupIndex(Context context, String activityClassName) {
        // Exact string match on the fully qualified class name; the first match wins.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(activityClassName);
    }

    /**
     * @return the label of the screen at that index of activity_000_classes, or ""
     */
    static String lookupName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            // loadLabel falls back to the application label when the activity declares none; a
            // class not in the manifest gives "".
            return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
