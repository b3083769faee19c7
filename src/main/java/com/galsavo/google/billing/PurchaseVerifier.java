package com.galsavo.google.billing;

import android.content.Context;

import com.android.billingclient.api.l;
import com.android.billingclient.api.o;
import com.galsavo.google.billing.util.Logger;
import com.galsavo.google.billing.util.TaskScheduler;

public class PurchaseVerifier {
    private static final PurchaseVerifier instance = new PurchaseVerifier();
    private PurchaseVerifier2 verifier;
    boolean retryScheduled = false;

    private PurchaseVerifier(){
        verifier = PurchaseVerifier2.getInstance();
    }

    public static PurchaseVerifier getInstance() {
        return instance;
    }

    private void log(String msg) {
        Logger.log("SDK_Billing_VerifyPurchase", msg);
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

    public void verify(final int purchaseCode, final l purchase) {
        verifyWithRetry(purchaseCode, purchase, null);
    }

    public void verifyWithRetry(final int purchaseCode, final l purchase, final String errInfo) {
        o skuDetail = PurchaseManager.getInstance().getSkuDetails(purchase.b());
        if (skuDetail == null) {
            if(PurchaseManager.getInstance().skuDetailsMap==null || PurchaseManager.getInstance().skuDetailsMap.isEmpty()){
                if(PurchaseManager.getInstance().ensureConnected()) {
                    PurchaseManager.getInstance().queryInAppSkus();
                    PurchaseManager.getInstance().querySubsSkus();
                }
                log("[send] skuDetail is null, 3 seconds later will try verify of this order[" + purchase.d() + "] - sku[" + purchase.b() + "] again");
                if(!retryScheduled){
                    retryScheduled = true;
                    TaskScheduler.getInstance().schedule(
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
            log("[send] can not find the skuDetail of this order[" + purchase.d() + "] - sku[" + purchase.b() + "]");
            return;
        }
        retryScheduled = false;
        String orderType = PurchaseManager.getInstance().getSkuType(purchase.b());
        String productId = purchase.b();
        String price = skuDetail.c();
        long amount = skuDetail.d();
        String currencyCode = skuDetail.e();
        String orderId = purchase.a();
        String token = purchase.d();
        long purchaseTime = purchase.c();

        verifier.verifyPurchase(purchaseCode, orderType, productId, price, amount, currencyCode, orderId, token, purchaseTime, errInfo);
    }

    public interface VerifyCallback  extends PurchaseVerifier2.VerifyListener{
    }
}
