/*
 * Resolves a display label for one of the app's activities, chosen by its position in a string
 * array resource, and falls back to the application's own label.
 */
package com.mivorio.dev661033.app724090;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Names of the app and of its screens. */
public class AppInfo {

    /** The label of the screen at index in R.array.activity_000_classes; -1 gives the app's label. */
    public static String getName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] screens = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index, or one at or past the array's length, skips the lookup. For example,
        // with four entries, index 4 returns the app's label.
        if (index >= 0 && index < screens.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, screens[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // The app's label stands in.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
