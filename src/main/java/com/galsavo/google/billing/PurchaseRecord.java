package com.galsavo.google.billing;

import java.io.Serializable;

/**
 * Filled from the server's unconsumed-orders response, where purchaseState -1 becomes 0 when the
 * field is absent, and by PurchaseVerifier2 for each order it verifies.
 */
public class PurchaseRecord implements Serializable {

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String purchaseToken;
    String productId;
    String orderId;
    String packageName;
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
