/*
 * Stand-in for the Google Play Billing Library (3.x API), which no registry here serves, and for
 * the Play store behind it, which doesn't run here. Only the members the SDK calls, and the
 * host's and tests' own calls: addProduct, payNextPurchase, disconnect, reset.
 *
 * The store lives in this process: the products the host added, and the purchases it owns until
 * they are consumed. Every answer comes later on the main thread; one still owed when the
 * connection ends answers SERVICE_DISCONNECTED. A billing flow answers USER_CANCELED: nobody pays
 * here, unless a test's own payNextPurchase makes the next flow paid or pending.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /**
     * These codes are private here; the library exposes them as BillingClient.BillingResponseCode,
     * with the same values.
     */
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    /** Owned purchases by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int nextPurchaseState = 0;
    private static int orderCount = 0;
    private static BillingClient connected;

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The host's call: the store sells this product. */
    public static void addProduct(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /** A test's call: the next billing flow is paid (purchase state 1) or pending (2). */
    public static void payNextPurchase(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** A test's call: the store ends the current connection. */
    public static void disconnect() {
        connected.ready = false;
        connected.stateListener.onBillingServiceDisconnected();
    }

    /** A test's call: an empty store. */
    public static void reset() {
        products.clear();
        owned.clear();
        nextPurchaseState = 0;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = this;
        stateListener = listener;
        later(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(result(SERVICE_DISCONNECTED), null);
                    return;
                }
                List<SkuDetails> found = new ArrayList<>();
                for (String sku : params.skus) {
                    SkuDetails details = products.get(sku);
                    if (details != null && details.getType().equals(params.type)) {
                        found.add(details);
                    }
                }
                listener.onSkuDetailsResponse(result(OK), found);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        later(new Runnable() {
            @Override
            public void run() {
                String sku = params.skuDetails.getSku();
                int code = !ready ? SERVICE_DISCONNECTED : ownedSku(sku) ? ITEM_ALREADY_OWNED
                        : nextPurchaseState == 0 ? USER_CANCELED : OK;
                if (code != OK) {
                    listener.onPurchasesUpdated(result(code), null);
                    return;
                }
                orderCount++;
                Purchase purchase = new Purchase("GPA.0000-" + orderCount, sku, System.currentTimeMillis(),
                        "token-" + orderCount, nextPurchaseState);
                nextPurchaseState = 0;
                owned.put(purchase.getPurchaseToken(), purchase);
                listener.onPurchasesUpdated(result(OK), Collections.singletonList(purchase));
            }
        });
        // This always returns OK here, with any failure sent to the listener later; the library
        // returns the failing code, such as SERVICE_DISCONNECTED when not ready, from this call
        // itself.
        return result(OK);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = owned.get(params.purchaseToken);
                int code = !ready ? SERVICE_DISCONNECTED : purchase == null ? ITEM_NOT_OWNED : OK;
                if (code == OK) {
                    purchase.acknowledged = true;
                }
                listener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                int code = !ready ? SERVICE_DISCONNECTED : owned.remove(params.purchaseToken) == null ? ITEM_NOT_OWNED : OK;
                listener.onConsumeResponse(result(code), params.purchaseToken);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (skuType.equals(products.get(purchase.getSku()).getType())) {
                found.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(ready ? OK : SERVICE_DISCONNECTED, ready ? found : null);
    }

    private static boolean ownedSku(String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug messages are always empty here, unlike the library's.
     */
    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build checks nothing; the library's build throws IllegalArgumentException for a
         * null listener or when enablePendingPurchases wasn't called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
