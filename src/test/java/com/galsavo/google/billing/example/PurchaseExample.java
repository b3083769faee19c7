/*
 * Walks once through the SDK the way a game would, printing every callback and SDK log line to
 * standard output instead of asserting anything. The first block sets up Play services, the
 * products and a VerifyServer. The second block registers one Printer as every listener, sets up
 * the verifier, then the manager with init last. The run then alternates SDK calls with
 * runMainThread, which lets worker-thread HTTP answers post back and run.
 */
package com.galsavo.google.billing.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galsavo.google.billing.PurchaseManager;
import com.galsavo.google.billing.PurchaseRecord;
import com.galsavo.google.billing.PurchaseVerifier;
import com.galsavo.google.billing.config.DeviceInfo;
import com.galsavo.google.billing.crypto.RequestSigner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import verifyserver.VerifyServer;

/**
 * The SDK as a game calls it, on a Robolectric device: mvn -B test -Dtest=PurchaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

    @Test
    public void run() throws Exception {
        // The host's part: Play services on the device, the store's products, the server stand-in.
        ShadowLog.stream = System.out;
        Application context = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Without this package, init would only report onDisconnected, as ConnectionTest shows.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        // Price micros are the price times 1,000,000, so $1.99 is 1990000.
        BillingClient.addProduct(new SkuDetails("coins_100", "inapp", "$0.99", 990000L, "USD"));
        BillingClient.addProduct(new SkuDetails("gems_50", "inapp", "$1.99", 1990000L, "USD"));
        BillingClient.addProduct(new SkuDetails("vip_month", "subs", "$4.99", 4990000L, "USD"));
        VerifyServer server = new VerifyServer();
        // In-app verification goes to PRODUCT_PATH and unconsumed orders to UNCONSUMED_PATH, both
        // stored encrypted; subscriptions go to SUBSCRIPTION_PATH in plain text.
        DeviceInfo.verifySignKey = RequestSigner.encrypt(server.url(VerifyServer.PRODUCT_PATH));
        DeviceInfo.productVerifyUrl = server.url(VerifyServer.SUBSCRIPTION_PATH);
        DeviceInfo.unconsumedOrdersUrl = RequestSigner.encrypt(server.url(VerifyServer.UNCONSUMED_PATH));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The game's part.
        Printer printer = new Printer();
        // init returns the verifier, so setListener applies to the same instance.
        PurchaseVerifier.getInstance().init(context).setListener(printer);
        // init comes last so the SKU lists and listeners are in place before it reports anything,
        // including the immediate onDisconnected when Play services is missing.
        PurchaseManager manager = PurchaseManager.getInstance()
                .setDebug(true)
                .setInAppSkus(new String[]{"coins_100", "gems_50"})
                .setSubsSkus(new String[]{"vip_month"})
                .setConnectionListener(printer)
                .setQueryListener(printer)
                .setPurchaseListener(printer)
                .setConsumeListener(printer)
                .setUnconsumedListener(printer)
                .init(context);
        // Lets the connection and both SKU queries finish, so getSkuDetails below finds coins_100
        // cached instead of returning null.
        runMainThread();
        print("getSkuDetails(coins_100): " + manager.getSkuDetails("coins_100").getPrice());
        // Nothing calls payNextPurchase, so, as PurchaseTest.nobodyPaysByDefault checks, this flow
        // ends in onUserCancelled.
        manager.purchase(activity, "coins_100");
        runMainThread();
        // An empty SKU id is rejected at once with onPurchaseError, with no idle needed.
        manager.purchase(activity, "");
        // Synchronous: prints the owned list, or null when disconnected.
        print("queryInAppPurchases: " + manager.queryInAppPurchases());
        // Goes straight to the server; with no orders set it prints a null result list.
        manager.queryUnconsumedOrders(context);
        runMainThread();
        server.stop();
    }

    /** Runs what the main thread is given for a second, server answers included. */
    private static void runMainThread() throws InterruptedException {
        // 20 rounds of idle plus a 50 ms sleep, about one second. The sleep lets HTTP worker
        // threads finish and post, and the next idle runs what they posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(String line) {
        System.out.println(">>> " + line);
    }

    /**
     * Implements every listener the SDK offers by printing the callback name and its main
     * argument.
     */
    private static class Printer implements PurchaseManager.ConnectionListener, PurchaseManager.QueryListener,
            PurchaseManager.ConsumeListener, PurchaseManager.PurchaseListener,
            PurchaseManager.UnconsumedOrdersListener, PurchaseVerifier.VerifyCallback {
        @Override public void onConnected() { print("onConnected"); }
        @Override public void onConnectionError(int code) { print("onConnectionError " + code); }
        @Override public void onDisconnected() { print("onDisconnected"); }
        @Override public void onQueryUnavailable() { print("onQueryUnavailable"); }
        @Override public void onQueryFailed(int code, String type, List<SkuDetails> list) { print("onQueryFailed " + code + " " + type); }
        @Override public void onQuerySucceeded(String type, List<SkuDetails> list) { print("onQuerySucceeded " + type + " " + list.size() + " products"); }
        @Override public void onConsumeFailed(int code, String token) { print("onConsumeFailed " + code + " " + token); }
        @Override public void onConsumed(String token) { print("onConsumed " + token); }
        @Override public void onItemNotOwned(String token) { print("onItemNotOwned " + token); }
        @Override public void onUserCancelled() { print("onUserCancelled"); }
        @Override public void onPurchaseFailed(int code) { print("onPurchaseFailed " + code); }
        @Override public void onPurchaseCompleted(int code, Purchase purchase) { print("onPurchaseCompleted " + purchase.getSku()); }
        @Override public void onPurchaseError(String msg) { print("onPurchaseError " + msg); }
        @Override public void onPurchasePending(int code, Purchase purchase) { print("onPurchasePending " + purchase.getSku()); }
        @Override public void onFailure(int code, String msg) { print("unconsumed orders onFailure " + code + " " + msg); }
        /**
         * results may be null, which string concatenation prints as null.
         */
        @Override public void onSuccess(int code, List<PurchaseRecord> results) { print("unconsumed orders onSuccess " + code + " " + results); }
        /**
         * Prints the record's purchase token rather than the order id the tests use.
         */
        @Override public void onVerifyStatus(int state, PurchaseRecord record) { print("onVerifyStatus " + state + " " + record.getPurchaseToken()); }
        @Override public void onVerifyFinished(PurchaseRecord record) { print("onVerifyFinished " + record.getPurchaseToken()); }
    }
}
