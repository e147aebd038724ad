/*
 * Reads this app's version name and label from the package manager.
 */
package com.elmemex.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string instead of throwing if the package lookup fails.
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
