/*
 * Writes debug lines to Android's log only while SdkConfig's debug flag is on, checked on each
 * call; error lines are always written.
 */
package com.galsavo.google.billing.util;

import android.util.Log;

import com.galsavo.google.billing.SdkConfig;

public class Logger {
    /** Only in debug mode (SdkConfig.setDebug). */
    public static void debug(String tag, String msg) {
        if (SdkConfig.isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
