/*
 * Passes the Adjust SDK's device id through unchanged; each call asks Adjust again and nothing is
 * cached.
 */
package com.galsavo.google.billing.app;

import com.adjust.sdk.Adjust;

public class AdjustHelper {
    /**
     * The game's Adjust device id, or null before Adjust has started.
     */
    public static String getAdjustId() {
        return Adjust.getAdid();
    }
}
