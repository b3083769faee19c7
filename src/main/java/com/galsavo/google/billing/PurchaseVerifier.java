/*
 * Verifies a Play purchase with a backend. It looks up the purchase's SKU details through
 * PurchaseManager, and while the SKU details map is still empty it retries every three seconds.
 * Once the details are found, it hands the order type, price, currency, order id, token and
 * purchase time to the PurchaseVerifier2 singleton. Setup calls return the shared instance so they
 * can be chained, and init should run before verify so the device fields are filled.
 */
package com.galsavo.google.billing;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galsavo.google.billing.util.Logger;
import com.galsavo.google.billing.util.TaskScheduler;

public class PurchaseVerifier {
    private static final PurchaseVerifier instance = new PurchaseVerifier();
    private PurchaseVerifier2 verifier;
    /**
     * Limits pending retries to one. It is set before the delayed task is posted and cleared once
     * SKU details are found or known to be absent.
     */
    boolean retryScheduled = false;

    private PurchaseVerifier(){
        verifier = PurchaseVerifier2.getInstance();
    }

    public static PurchaseVerifier getInstance() {
        return instance;
    }

    private void log(String msg) {
        Logger.debug("SDK_Billing_VerifyPurchase", msg);
    }

    public PurchaseVerifier setPurchaseCode(int code){
        SdkConfig.setPurchaseCode(code);
        return instance;
    }

    public PurchaseVerifier init(Context context){
        verifier.init(context);
        return instance;
    }

    public PurchaseVerifier setListener(VerifyCallback listener){
        verifier.setListener(listener);
        return instance;
    }

    /**
     * Same as verifyWithRetry with no error info, so the backend receives no expandInfo text.
     */
    public void verify(final int purchaseCode, final Purchase purchase) {
        verifyWithRetry(purchaseCode, purchase, null);
    }

    public void verifyWithRetry(final int purchaseCode, final Purchase purchase, final String errInfo) {
        SkuDetails skuDetail = PurchaseManager.getInstance().getSkuDetails(purchase.getSku());
        // A null detail has two cases. If the map is empty, the details are not loaded yet, so it
        // reconnects, requeries both SKU kinds and retries. If the map is loaded but lacks this
        // SKU, the purchase is dropped with only a log line.
        if (skuDetail == null) {
            if(PurchaseManager.getInstance().skuDetailsMap==null || PurchaseManager.getInstance().skuDetailsMap.isEmpty()){
                if(PurchaseManager.getInstance().ensureConnected()) {
                    PurchaseManager.getInstance().queryInAppSkus();
                    PurchaseManager.getInstance().querySubsSkus();
                }
                log("[send] skuDetail is null, 3 seconds later will try verify of this order[" + purchase.getPurchaseToken() + "] - sku[" + purchase.getSku() + "] again");
                // While a retry is already pending, a further call posts nothing and just returns
                // after the log line.
                if(!retryScheduled){
                    retryScheduled = true;
                    TaskScheduler.getInstance().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    verifyWithRetry(purchaseCode, purchase, errInfo);
                                }
                            }, 3 * 1000
                    );
                }

                return;
            }
            retryScheduled = false;
            log("[send] can not find the skuDetail of this order[" + purchase.getPurchaseToken() + "] - sku[" + purchase.getSku() + "]");
            return;
        }
        retryScheduled = false;
        String orderType = PurchaseManager.getInstance().getSkuType(purchase.getSku());
        String productId = purchase.getSku();
        String price = skuDetail.getPrice();
        long amount = skuDetail.getPriceAmountMicros();
        String currencyCode = skuDetail.getPriceCurrencyCode();
        String orderId = purchase.getOrderId();
        String token = purchase.getPurchaseToken();
        long purchaseTime = purchase.getPurchaseTime();

        // The callee's parameter names differ from what is passed: order type goes to
        // originalJson, price to accountId, micros to lastUpdateTime and errInfo to
        // detailedResponseCode.
        verifier.verifyPurchase(purchaseCode, orderType, productId, price, amount, currencyCode, orderId, token, purchaseTime, errInfo);
    }

    public interface VerifyCallback  extends PurchaseVerifier2.VerifyListener{
    }
}
