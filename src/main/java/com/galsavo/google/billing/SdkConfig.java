/*
 * Holds process-wide static settings that the rest of the SDK reads. Only the debug flag changes
 * at run time. setPurchaseCode writes straight into PurchaseVerifier2's static purchaseCode, so
 * every later reader of that field sees the new value.
 */
package com.galsavo.google.billing;

/**
 * SDK-wide settings.
 */
public class SdkConfig {
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    private static final String VERSION = "1.0.0";
    /** How long a purchase the server answers 100 for keeps being sent again, in ms. */
    private static final long MAX_VERIFY_TIME = 10 * 60 * 1000L;
    private static boolean debug = false;

    public static String getVersion() {
        return VERSION;
    }

    public static void setDebug(boolean debugMode) {
        debug = debugMode;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isAutoConsume() {
        return true;
    }

    public static boolean isSandboxMode() {
        return false;
    }

    public static long getMaxVerifyTime() {
        return MAX_VERIFY_TIME;
    }

    public static void setPurchaseCode(int code) {
        PurchaseVerifier2.purchaseCode = code;
    }
}
