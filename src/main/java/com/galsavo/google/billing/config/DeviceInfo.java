/*
 * Process-wide static fields shared by the verifier. PurchaseVerifier2.init fills the device and
 * app details, and sendOrder copies them into every verification request. The class also holds
 * encoded strings and the endpoint addresses the verifier posts to.
 */
package com.galsavo.google.billing.config;

public class DeviceInfo {
    /**平台 android(1)*/
    public static String platform = "1";
    public static String language;
    public static String country;
    public static String gaid;
    public static String osVersion;
    public static String model;
    public static String packageName;
    public static String appVersion;

    public static String subscriptionSignature = "bk4QzjBG+0IQarg9TUaLTS9N1Ih6L1Ns3B6bkIFWsx3hcjopLNPAaDLPfAvdazdU";
    public static String productSignature = "bk4QzjBG+0IQarg9TUaLTS9N1Ih6L1Ns3B6bkIFWsx1dt8KRtbZvfCLdslDFW9banMj006ygiSK2ryfJphCbCg==";

    /**
     * sendOrder passes this through RequestSigner.decrypt to get the in-app verification address,
     * while subscriptions use productVerifyUrl directly.
     */
    public static String verifySignKey = "BH1Xae2v9u9CU+CnZwCqHPwbLldkH1OWCscDs9lWSX1cfROujrBMlyC2eQWZPmvA";
    public static String verifySubscriptionSignKey = "BH1Xae2v9u9CU+CnZwCqHPwbLldkH1OWCscDs9lWSX0jc+4sTCidCC0DYD1hgKe+7TzsNmPV5nikLP6CRTCJ+w==";

    public static String productVerifyUrl = "https://iap.billing.example/api/subscribe/google";
    public static String subscriptionVerifyUrl = "https://iap.billing.example/api/subscribe/google/show";
    /** Read through RequestSigner.decrypt: the game sets it before queryUnconsumedOrders. */
    public static String unconsumedOrdersUrl;

}
