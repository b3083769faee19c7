/*
 * Checks connection state and listener order. There is no connection without Play services.
 * Connecting is asynchronous and is followed by one query per SKU type. The tests also cover
 * reconnecting on demand, the SKU details cache, and debug lines appearing only while debug is on.
 */
package com.galsavo.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Connecting, querying SKU details and debug logging. */
public class ConnectionTest extends BillingTestBase {

    @Test
    public void connectsOnlyWithPlayServicesAndQueriesBothSkuLists() {
        // Play services is not installed yet, so init reports disconnected at once.
        manager.init(context);
        assertEquals(Collections.singletonList("disconnected"), events.take());
        assertFalse(manager.isReady());

        installPlayServices();
        manager.init(context);
        // Connecting finishes only once the main looper runs.
        assertFalse(manager.isReady());
        idle();
        assertTrue(manager.isReady());
        assertEquals(Arrays.asList("connected", "querySucceeded inapp coins gems", "querySucceeded subs vip"), events.take());

        BillingClient.disconnect();
        assertEquals(Collections.singletonList("disconnected"), events.take());
        // Returns false while disconnected and starts a reconnect, which the next idle completes.
        assertFalse(manager.ensureConnected());
        idle();
        assertTrue(manager.ensureConnected());
        assertEquals("connected", events.take().get(0));
    }

    @Test
    public void queriedDetailsAreCachedAndTyped() {
        connect();
        assertEquals("$0.99", manager.getSkuDetails(COINS).getPrice());
        assertNull(manager.getSkuDetails("unknown"));
        assertEquals("inapp", manager.getSkuType(COINS));
        assertEquals("subs", manager.getSkuType(VIP));
        assertNull(manager.getSkuType("unknown"));

        // The store has no product named unknown, so only gems comes back.
        manager.setInAppSkus(new String[]{GEMS, "unknown"}).queryInAppSkus();
        idle();
        assertEquals(Collections.singletonList("querySucceeded inapp gems"), events.take());
    }

    @Test
    public void queriesNeedSkusAndAReadyClient() {
        // Before any connection, the query reports unavailable at once.
        manager.queryInAppSkus();
        assertEquals(Collections.singletonList("queryUnavailable"), events.take());

        manager.setSubsSkus(new String[0]);
        connect();
        manager.querySubsSkus();
        idle();
        // An empty SKU list produces no callback at all.
        assertEquals(Collections.emptyList(), events.take());
    }

    @Test
    public void debugLinesOnlyWhenDebugIsOn() {
        ShadowLog.clear();
        manager.init(context);
        // Without debug, only one error line is logged under this tag.
        assertEquals(Collections.singletonList(Log.ERROR), levels());

        manager.setDebug(true).init(context);
        // ShadowLog keeps earlier lines, so the first ERROR belongs to the previous init; the new
        // init adds a DEBUG and an ERROR line.
        assertEquals(Arrays.asList(Log.ERROR, Log.DEBUG, Log.ERROR), levels());
    }

    private static List<Integer> levels() {
        List<Integer> levels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDK_Zorvia_Billing")) {
            levels.add(item.type);
        }
        return levels;
    }
}
