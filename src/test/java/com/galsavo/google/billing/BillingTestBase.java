/*
 * Gives every billing test the same start: a PurchaseManager singleton with no billing client,
 * three store products, a fresh local VerifyServer whose URLs are put into DeviceInfo, and one
 * Events object registered as every listener. Main-thread callbacks collect in a list that take
 * reads. Server callbacks arrive after an HTTP round trip on another thread, so they go to a queue
 * that serverEvent polls while idling the paused main looper. connect gives a ready client, and
 * buyPending builds on it to give an owned, unconsumed purchase.
 */
package com.galsavo.google.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galsavo.google.billing.config.DeviceInfo;
import com.galsavo.google.billing.crypto.RequestSigner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import verifyserver.VerifyServer;

/**
 * Does the host's part (the store's products, the server stand-in, the URL settings) and records
 * every callback: the server's apart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {
    static final String COINS = "coins";
    static final String GEMS = "gems";
    static final String VIP = "vip";

    /**
     * A process-wide singleton, so setUp must undo what earlier tests left in it.
     */
    final PurchaseManager manager = PurchaseManager.getInstance();
    final Events events = new Events();
    Application context;
    Activity activity;
    VerifyServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nulling the private billingClient by reflection makes each test's init or purchase start
        // from no connection.
        Field client = PurchaseManager.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(manager, null);
        // Details cached by an earlier test would otherwise let verify and purchase skip querying,
        // which ServerTest checks.
        manager.skuDetailsMap.clear();
        SdkConfig.setDebug(false);
        // Called before the products are added, so each test adds its three to a cleared store.
        BillingClient.reset();
        // Price micros are the price times 1,000,000, so $0.99 is 990000.
        BillingClient.addProduct(new SkuDetails(COINS, "inapp", "$0.99", 990000L, "USD"));
        BillingClient.addProduct(new SkuDetails(GEMS, "inapp", "$1.99", 1990000L, "USD"));
        BillingClient.addProduct(new SkuDetails(VIP, "subs", "$4.99", 4990000L, "USD"));
        server = new VerifyServer();
        // Tests expect in-app verification at PRODUCT_PATH and subscription verification at
        // SUBSCRIPTION_PATH. The in-app URL and the unconsumed-orders URL are stored encrypted;
        // the subscription URL is stored in plain text.
        DeviceInfo.verifySignKey = RequestSigner.encrypt(server.url(VerifyServer.PRODUCT_PATH));
        DeviceInfo.productVerifyUrl = server.url(VerifyServer.SUBSCRIPTION_PATH);
        DeviceInfo.unconsumedOrdersUrl = RequestSigner.encrypt(server.url(VerifyServer.UNCONSUMED_PATH));
        manager.setInAppSkus(new String[]{COINS, GEMS}).setSubsSkus(new String[]{VIP})
                .setConnectionListener(events).setQueryListener(events).setPurchaseListener(events)
                .setConsumeListener(events).setUnconsumedListener(events);
        // The verifier gets the same Events object, so its callbacks land in serverEvents.
        PurchaseVerifier.getInstance().init(context).setListener(events).setPurchaseCode(0);
    }

    @After
    public void tearDown() {
        // Stops this test's VerifyServer; each setUp starts a new one.
        server.stop();
    }

    void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // isAvailable only looks this package name up, so registering it is enough for init to try
        // connecting.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** init with Play services installed, then the connection's answers; drops the events. */
    void connect() {
        installPlayServices();
        manager.init(context);
        idle();
        // Discards the connected event and the two query results so each test starts with an empty
        // list.
        events.take();
    }

    /** A purchase the store owns and the SDK leaves unconsumed: a pending one. */
    Purchase buyPending(String sku) throws InterruptedException {
        // As the tests show, 2 makes the next purchase pending and 1 makes it completed.
        BillingClient.payNextPurchase(2);
        manager.purchase(activity, sku);
        idle();
        // Drops the pending event, then waits for the verify answer that the pending purchase
        // triggers.
        events.take();
        serverEvent();
        return events.purchase;
    }

    /** Runs the main thread until the next server callback. */
    String serverEvent() throws InterruptedException {
        // Up to 1000 rounds of a 10 ms poll, about 10 s in all. Each round idles the main looper,
        // which runs the callback HttpClient posted there; Robolectric does not run it unaided.
        // Returns null on timeout.
        for (int i = 0; i < 1000; i++) {
            idle();
            String event = events.serverEvents.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static class Events implements PurchaseManager.ConnectionListener, PurchaseManager.QueryListener,
            PurchaseManager.ConsumeListener, PurchaseManager.PurchaseListener,
            PurchaseManager.UnconsumedOrdersListener, PurchaseVerifier.VerifyCallback {
        /**
         * Guarded by the synchronized add and take.
         */
        private final List<String> events = new ArrayList<>();
        /**
         * A blocking queue, so serverEvent can wait on it with a timeout.
         */
        final LinkedBlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
        /**
         * These fields hold the latest purchase, record and record list passed to a callback, for
         * tests to read after the event.
         */
        volatile Purchase purchase;
        volatile PurchaseRecord record;
        volatile List<PurchaseRecord> records;

        /** The main-thread callbacks so far, and forgets them. */
        synchronized List<String> take() {
            // Copied before clearing, so clear does not empty the returned list.
            List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }

        private synchronized void add(String event) {
            events.add(event);
        }

        @Override public void onConnected() { add("connected"); }
        @Override public void onConnectionError(int code) { add("connectionError " + code); }
        @Override public void onDisconnected() { add("disconnected"); }
        @Override public void onQueryUnavailable() { add("queryUnavailable"); }
        @Override public void onQueryFailed(int code, String type, List<SkuDetails> list) { add("queryFailed " + code + " " + type); }

        @Override
        public void onQuerySucceeded(String type, List<SkuDetails> list) {
            StringBuilder skus = new StringBuilder("querySucceeded " + type);
            for (SkuDetails details : list) {
                skus.append(" ").append(details.getSku());
            }
            add(skus.toString());
        }

        @Override public void onConsumeFailed(int code, String token) { add("consumeFailed " + code + " " + token); }
        @Override public void onConsumed(String token) { add("consumed " + token); }
        @Override public void onItemNotOwned(String token) { add("notOwned " + token); }
        @Override public void onUserCancelled() { add("cancelled"); }
        @Override public void onPurchaseFailed(int code) { add("purchaseFailed " + code); }
        @Override public void onPurchaseError(String msg) { add("purchaseError " + msg); }

        @Override
        public void onPurchaseCompleted(int code, Purchase purchase) {
            this.purchase = purchase;
            add("completed " + purchase.getSku());
        }

        @Override
        public void onPurchasePending(int code, Purchase purchase) {
            this.purchase = purchase;
            add("pending " + purchase.getSku());
        }

        @Override
        public void onFailure(int code, String msg) {
            // Server callbacks go to the queue and not the list, so take never returns them.
            serverEvents.add("ordersFailure " + code + " " + msg);
        }

        @Override
        public void onSuccess(int code, List<PurchaseRecord> results) {
            records = results;
            // A null list shows as null, which ServerTest expects when the server holds no orders.
            serverEvents.add("ordersSuccess " + code + " " + (results == null ? null : results.size()));
        }

        @Override
        public void onVerifyStatus(int state, PurchaseRecord purchaseRecord) {
            record = purchaseRecord;
            serverEvents.add("verifyStatus " + state + " " + purchaseRecord.orderId);
        }

        @Override
        public void onVerifyFinished(PurchaseRecord purchaseRecord) {
            record = purchaseRecord;
            serverEvents.add("verifyFinished " + purchaseRecord.orderId);
        }
    }
}
