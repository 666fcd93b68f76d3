/*
 * Returns this app's versionName from the package manager, or an empty string when its own package
 * cannot be found.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.pm.PackageManager;

final class Utils {
    private Utils() {
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
