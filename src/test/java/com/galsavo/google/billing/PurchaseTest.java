/*
 * Drives purchases through BillingClient and checks the order of listener events. Argument and
 * connection checks come before any flow. A completed purchase is acknowledged, consumed and
 * verified, and a pending one is kept until a later flow or consume. The tests also cover the
 * consume retry and reprocessing of owned purchases.
 */
package com.galsavo.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Buying, consuming and re-processing owned purchases. */
public class PurchaseTest extends BillingTestBase {

    @Test
    public void purchaseChecksSkuDetailsAndTheClientFirst() {
        manager.purchase(activity, "");
        manager.purchase(activity, COINS);
        assertEquals(Arrays.asList("purchaseError skuid is null!",
                "purchaseError SDK init fail or SDK is initing!"), events.take());
        connect();
        manager.purchase(activity, "unknown");
        manager.purchase(activity, VIP);
        // unknown was never queried and VIP is a subscription, so neither reaches the store.
        assertEquals(Arrays.asList("purchaseError This skuid was't seted when sdk init!",
                "purchaseError This skuid's type is not 'inapp'!"), events.take());

        BillingClient.disconnect();
        manager.purchase(activity, COINS);
        idle();
        List<String> taken = events.take();
        // Index 1, because the disconnect's own event comes first; the failed purchase also starts
        // a reconnect, reported after idling.
        assertEquals("purchaseError SDK unavailable, BillingClient is null or disconnected google play services!", taken.get(1));
        assertEquals("connected", taken.get(2));
    }

    @Test
    public void nobodyPaysByDefault() {
        connect();
        manager.purchase(activity, COINS);
        idle();
        // Without payNextPurchase the flow ends as cancelled.
        assertEquals(Collections.singletonList("cancelled"), events.take());
    }

    @Test
    public void paidPurchaseIsAcknowledgedConsumedAndVerified() throws Exception {
        connect();
        BillingClient.payNextPurchase(1);
        manager.purchase(activity, COINS);
        idle();
        Purchase purchase = events.purchase;
        // Consumption follows completion within the same idle, before any server answer.
        assertEquals(Arrays.asList("completed coins", "consumed " + purchase.getPurchaseToken()), events.take());
        assertTrue(purchase.isAcknowledged());
        assertEquals("verifyStatus 200 " + purchase.getOrderId(), serverEvent());
        assertEquals(COINS, events.record.productId);
    }

    @Test
    public void pendingPurchaseIsKeptAndASecondFlowConsumesIt() throws Exception {
        connect();
        BillingClient.payNextPurchase(2);
        manager.purchase(activity, GEMS);
        idle();
        assertEquals(Collections.singletonList("pending gems"), events.take());
        assertEquals("verifyStatus 200 " + events.purchase.getOrderId(), serverEvent());

        manager.purchase(activity, GEMS);
        idle();
        // 7 is Play Billing's ITEM_ALREADY_OWNED, and the SDK follows it by consuming the owned
        // purchase.
        assertEquals(Arrays.asList("purchaseFailed 7", "consumed " + events.purchase.getPurchaseToken()), events.take());
    }

    @Test
    public void consumeAnswersConsumedOrNotOwned() throws Exception {
        connect();
        String token = buyPending(COINS).getPurchaseToken();
        manager.consume(token);
        manager.consume("unknown");
        idle();
        // A token the store does not own is reported as notOwned, not as a failure.
        assertEquals(Arrays.asList("consumed " + token, "notOwned unknown"), events.take());
    }

    @Test
    public void failedConsumeIsRetriedOnceThreeSecondsLater() throws Exception {
        connect();
        // Runs out any task delayed by up to 3 s from connecting before the timed part starts.
        idleFor(3000);
        String token = buyPending(COINS).getPurchaseToken();
        manager.consume(token);
        BillingClient.disconnect();
        idle();
        // The disconnect made the first consume fail. The list shows reconnecting and querying but
        // no consume callback, because a retry is pending.
        assertEquals(Arrays.asList("disconnected", "connected", "querySucceeded inapp coins gems",
                "querySucceeded subs vip"), events.take());
        // Advancing 2999 ms and running one task fires the retry 3000 ms after the failure. The
        // disconnect that follows makes the retry fail with -1, Play Billing's
        // SERVICE_DISCONNECTED, and that failure is reported.
        idleFor(2999);
        shadowOf(Looper.getMainLooper()).runOneTask();
        BillingClient.disconnect();
        idle();
        assertEquals(Arrays.asList("disconnected", "consumeFailed -1 " + token), events.take().subList(0, 2));

        idleFor(3000);
        manager.consume(token);
        BillingClient.disconnect();
        idle();
        BillingClient.disconnect();
        idleFor(3000);
        // When both the consume and its retry meet a disconnect, the reported failure code is 204.
        assertTrue(events.take().contains("consumeFailed 204 " + token));
    }

    @Test
    public void ownedPurchasesAreReprocessed() throws Exception {
        connect();
        Purchase first = buyPending(COINS);
        idleFor(3000);
        // The pending purchase is consumed on its own after 3 s, with no consume call.
        assertEquals(Collections.singletonList("consumed " + first.getPurchaseToken()), events.take());
        assertTrue(first.isAcknowledged());

        Purchase second = buyPending(GEMS);
        // Returns the owned list at once; the consume it starts is reported after idle.
        assertEquals(Collections.singletonList(second), manager.queryInAppPurchases());
        idle();
        assertEquals(Collections.singletonList("consumed " + second.getPurchaseToken()), events.take());

        BillingClient.disconnect();
        // Returns null while disconnected, and the call also starts a reconnect.
        assertNull(manager.queryInAppPurchases());
        idle();
        assertEquals(Arrays.asList("disconnected", "connected"), events.take().subList(0, 2));
    }
}
