/*
 * Looks up the application's display name, preferring its label resource and falling back to the
 * label the package manager loads.
 */
package com.Evnotro.Dj2020;

import android.content.Context;

/** The app's name, for share texts that have no track to name. */
final class AppInfo {
    private AppInfo() {
    }

    /** An id only handed back to getAppName: the app's label resource. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        // A labelRes of 0 means the label is not a resource, so loadLabel supplies it instead.
        return id > 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
