/*
 * Exercises PurchaseVerifier.verify and PurchaseManager.queryUnconsumedOrders against the local
 * VerifyServer. The server's code, purchase-state, garbled and stop settings choose its answer.
 * Each case reads, through serverEvent, the one server callback that the call produces.
 */
package com.galsavo.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.galsavo.google.billing.config.DeviceInfo;
import com.galsavo.google.billing.crypto.RequestSigner;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import verifyserver.VerifyServer;

/** Unconsumed orders and verification, against the server stand-in. */
public class ServerTest extends BillingTestBase {
    private final PurchaseVerifier verifier = PurchaseVerifier.getInstance();
    /**
     * One fixed in-app purchase with order id GPA.1 and token token-a, reused by several tests.
     */
    private final Purchase coins = new Purchase("GPA.1", COINS, 1000L, "token-a", 1);

    @Test
    public void verifiesAnOrderAsUnpaidByDefault() throws Exception {
        connect();
        verifier.verify(0, coins);
        assertEquals("verifyStatus 200 GPA.1", serverEvent());
        assertEquals("token-a", events.record.purchaseToken);
        assertEquals(VerifyServer.PRODUCT_PATH, server.lastPath);
        assertEquals(COINS, server.lastRequest.getString("productId"));
        // The price in micros comes from the cached SkuDetails, so verify needs those details.
        assertEquals(990000L, server.lastRequest.getLong("priceAmountMicros"));
    }

    @Test
    public void serverAnswersDecideTheVerifyResult() throws Exception {
        connect();
        server.setPurchaseState(0);
        verifier.verify(0, coins);
        // Purchase state 0 from the server ends verification.
        assertEquals("verifyFinished GPA.1", serverEvent());

        server.setCode(500);
        verifier.verify(0, coins);
        // A 500 also ends it with verifyFinished rather than a status.
        assertEquals("verifyFinished GPA.1", serverEvent());

        server.setCode(403);
        verifier.verify(0, coins);
        // A 403 is passed on as the status.
        assertEquals("verifyStatus 403 GPA.1", serverEvent());

        // Runs out earlier delayed tasks, so the wait below sees only what the 100 answer
        // schedules.
        idleFor(3000);
        server.setCode(100);
        verifier.verify(0, coins);
        // Waits up to about 10 s for the 100 answer to arrive and schedule a resend on the main
        // looper; a zero next time means nothing is scheduled yet.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(10);
        }
        idle();
        // A 100 answer reports nothing; the purchase is only sent again.
        assertNull(events.serverEvents.poll());
        server.setCode(200);
        // The server still holds purchase state 0 from above, so the resend's 200 answer ends in
        // verifyFinished.
        idleFor(3000);
        assertEquals("verifyFinished GPA.1", serverEvent());
    }

    @Test
    public void verifyReportsNetworkAndAnswerFailures() throws Exception {
        connect();
        server.setGarbled(true);
        verifier.verify(0, coins);
        // A garbled reply is reported as 203, and a failed connection as 204.
        assertEquals("verifyStatus 203 GPA.1", serverEvent());

        server.stop();
        verifier.verify(0, coins);
        assertEquals("verifyStatus 204 GPA.1", serverEvent());
    }

    @Test
    public void subscriptionGoesToTheProductVerifyUrl() throws Exception {
        connect();
        verifier.verify(0, new Purchase("GPA.2", VIP, 1000L, "token-b", 1));
        assertEquals("verifyStatus 200 GPA.2", serverEvent());
        // Subscriptions go to the plain-text productVerifyUrl and carry subscriptionId instead of
        // productId.
        assertEquals(VerifyServer.SUBSCRIPTION_PATH, server.lastPath);
        assertEquals(VIP, server.lastRequest.getString("subscriptionId"));
    }

    @Test
    public void withoutSkuDetailsTheyAreQueriedAndVerifyRetried() throws Exception {
        connect();
        manager.skuDetailsMap.clear();
        verifier.verify(0, coins);
        idle();
        assertEquals(Arrays.asList("querySucceeded inapp coins gems", "querySucceeded subs vip"), events.take());
        // Nothing reaches the server until the details are back.
        assertNull(server.lastRequest);
        // The verify is retried 3 s later.
        idleFor(3000);
        assertEquals("verifyStatus 200 GPA.1", serverEvent());
    }

    @Test
    public void queriesNoUnconsumedOrdersByDefault() throws Exception {
        // Needs no billing connection.
        manager.queryUnconsumedOrders(context);
        // With no orders set, success comes with a null list.
        assertEquals("ordersSuccess 200 null", serverEvent());
        assertEquals(context.getPackageName(), server.lastRequest.getString("packageName"));
    }

    @Test
    public void unconsumedOrdersBecomeRecords() throws Exception {
        server.setOrders(new JSONArray().put(new JSONObject().put("orderId", "GPA.3").put("productId", GEMS)
                .put("purchaseTimeMillis", 5000L).put("purchaseToken", "token-c").put("consumptionState", 0)));
        manager.queryUnconsumedOrders(context);
        assertEquals("ordersSuccess 200 1", serverEvent());
        PurchaseRecord record = events.records.get(0);
        // purchaseState reads 0 although the order sent none, while consumptionState is copied
        // from the order.
        assertEquals(Arrays.asList("GPA.3", GEMS, 5000L, "token-c", 0, 0),
                Arrays.asList(record.orderId, record.productId, record.purchaseTime, record.purchaseToken,
                        record.purchaseState, record.consumptionState));
    }

    @Test
    public void unconsumedOrdersReportEachFailure() throws Exception {
        server.setCode(401);
        manager.queryUnconsumedOrders(context);
        // An HTTP error status gets the message error followed by the code.
        assertEquals("ordersFailure 401 error 401", serverEvent());

        server.setGarbled(true);
        manager.queryUnconsumedOrders(context);
        assertEquals("ordersFailure 203 response data error", serverEvent());

        DeviceInfo.unconsumedOrdersUrl = null;
        manager.queryUnconsumedOrders(context);
        // A null URL is reported as 205.
        assertEquals("ordersFailure 205 request failed", serverEvent());

        server.stop();
        DeviceInfo.unconsumedOrdersUrl = RequestSigner.encrypt(server.url(VerifyServer.UNCONSUMED_PATH));
        manager.queryUnconsumedOrders(context);
        // Only the first 17 characters are compared: 13 for ordersFailure, one space and 3 for
        // 204.
        assertEquals("ordersFailure 204", serverEvent().substring(0, 17));
    }
}
