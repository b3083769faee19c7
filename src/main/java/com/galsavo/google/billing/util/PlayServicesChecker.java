/*
 * Detects Google Play services by looking up its package name, and fetches the advertising id on a
 * new thread. fetchGaid's callback runs on that worker thread, not the main thread. Any exception
 * is only logged, and the caller then gets no answer at all.
 */
package com.galsavo.google.billing.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class PlayServicesChecker {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Whether Google Play services is installed on the device.
     */
    public static boolean isAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks Google Play services for the advertising id off the main thread. The callback is not
     * called when it can't be had.
     */
    public static void fetchGaid(final Context context, final GaidCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks, which is why it runs on a worker thread and not
                    // on the caller's thread.
                    callback.onResult(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    Logger.error("SDK_Billing_Gaid", "gaid unavailable: " + e);
                }
            }
        }).start();
    }

    public interface GaidCallback {
        void onResult(String gaid);
    }
}
