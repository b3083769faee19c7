package com.galsavo.google.billing;

import java.io.Serializable;

/**
 * Filled only from the server's unconsumed-orders response. purchaseState -1 becomes 0 there when
 * the field is absent.
 */
public class PurchaseRecord implements Serializable {

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String purchaseToken;
    String productId;
    String orderId;
    String developerPayload;
    String signatureValue;
    String sku;
    String accountId;
    long purchaseTime;
    long lastUpdateTime;
    long expiryTime;
    String originalJson;
    int quantity;
    int billingResponse;
    long startTime;
    long nextBillingTime;
    long endTime;
    boolean autoRenewing;

    int purchaseState = -1;
    int consumptionState = 0;
    String errorMessage = "";
}
