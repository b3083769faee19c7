/*
 * Reads the installed app's own versionName from the package manager, turning a failed lookup of
 * its own package into null instead of throwing.
 */
package com.galsavo.google.billing.app;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {
    /**
     * The app's versionName, or null when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
