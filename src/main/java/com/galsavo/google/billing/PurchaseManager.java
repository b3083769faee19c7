/*
 * Wraps the Google Play Billing client in one shared instance. It connects to Play, loads product
 * details for the configured in-app and subscription SKU lists, starts in-app purchases, and
 * acknowledges and optionally consumes finished purchases. A caller sets listeners and SKU arrays
 * first, then calls init, which builds the BillingClient only when Play services are available and
 * starts the connection. A successful setup fills skuDetailsMap and, 3 seconds later, passes owned
 * in-app purchases through handlePurchase; purchase reads that map, and its outcome returns
 * through PurchaseUpdateCallback to the purchase listener and PurchaseVerifier. Failed consumes
 * can be retried once after 3 seconds, and queryUnconsumedOrders asks a backend over signed HTTP
 * for orders not yet consumed.
 */
package com.galsavo.google.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galsavo.google.billing.config.DeviceInfo;
import com.galsavo.google.billing.crypto.RequestSigner;
import com.galsavo.google.billing.http.HttpClient;
import com.galsavo.google.billing.http.HttpRequest;
import com.galsavo.google.billing.http.HttpResponse;
import com.galsavo.google.billing.http.ResponseCallback;
import com.galsavo.google.billing.util.Logger;
import com.galsavo.google.billing.util.PlayServicesChecker;
import com.galsavo.google.billing.util.TaskScheduler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play 内购
 *
 */

public class PurchaseManager {
    /**
     * Created eagerly when the class loads, and every setter and init returns this same object so
     * calls can be chained.
     */
    private static final PurchaseManager instance = new PurchaseManager();
    /**
     * Stays null until init finds Play services available, so isReady and ensureConnected both
     * treat null as not connected.
     */
    private BillingClient billingClient;
    private BillingClient.Builder billingClientBuilder;
    private List<String> inAppSkus = null;//应用内产品id，和后台配置保持一致
    private List<String> subsSkus = null; //订阅的产品id，同上

    private Context appContext;
    private ConnectionListener connectionListener;
    private PurchaseListener purchaseListener;
    private QueryListener queryListener;
    private UnconsumedOrdersListener unconsumedListener;
    private ConsumeListener consumeListener;
    private ExtraListener extraListener;
    /**
     * Set by init and called for every purchased or pending purchase that arrives through
     * PurchaseUpdateCallback.
     */
    private PurchaseVerifier purchaseVerifier;

    /**
     * Keyed by SKU id and filled only by SkuDetailsCallback, so it is empty until the first
     * product-details query after connection has answered; purchase and getSkuDetails read from
     * it.
     */
    HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    int retryCount = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * Receives the results of launchBillingFlow. Code 0 with a list means success, 1 means the
     * user cancelled, and any other code is a failure.
     */
    private class PurchaseUpdateCallback implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // A missing listener is only logged; acknowledgement, auto-consume and verification
            // below still run without it.
            if (purchaseListener == null) {
                logError("警告:接收到购买回调，但购买商品接口为Null，请设置购买接口。eg:setOnPurchaseFinishedListener()");
            }
            int responseCode = result.getResponseCode();
            // Purchase state 1 is PURCHASED and 2 is PENDING; purchases in any other state are
            // skipped without a callback.
            if (responseCode == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == 1) {
                        // Runs before the listener is told, so acknowledgement and any
                        // auto-consume request have already been sent when onPurchaseCompleted
                        // fires.
                        handlePurchase(purchase);

                        if (purchaseListener != null) {
                            purchaseListener.onPurchaseCompleted(responseCode, purchase);
                        }

                        if (purchaseVerifier != null && purchase != null) {
                            logDebug("onPurchaseCompleted -> AutoVerifyPurchase");
                            purchaseVerifier.verify(responseCode, purchase);
                        }
                    } else if (purchase.getPurchaseState() == 2) {
                        // 挂起的购买
                        logDebug("[onPurchasePending] responseCode: " + responseCode);

                        if (purchaseListener != null) {
                            purchaseListener.onPurchasePending(responseCode, purchase);
                        }
                        // Pending purchases are not acknowledged or consumed here, but they are
                        // still handed to the verifier with the same response code.
                        if (purchaseVerifier != null && purchase != null) {
                            logDebug("onPurchasePending -> AutoVerifyPurchase");
                            purchaseVerifier.verify(responseCode, purchase);
                        }
                    }
                }
            } else if (responseCode == 1) {
                // 取消购买
                if (purchaseListener != null) {
                    purchaseListener.onUserCancelled();
                }
            } else {
                // Code 7 (item already owned) with auto-consume on first re-reads owned in-app
                // purchases so handlePurchase can consume them, and then still reports
                // onPurchaseFailed(7).
                logError("[onPurchaseFailed] responseCode: " + responseCode);
                //BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                if (responseCode == 7 && SdkConfig.isAutoConsume()) {
                    queryInAppPurchases();//查询已购的商品,消耗掉
                }
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFailed(responseCode);
                }
            }
        }
    }

    /**
     * Carries the listener and inventory type captured when the query was issued, so a later
     * setQueryListener call does not redirect a reply that is already in flight.
     */
    private class SkuDetailsCallback implements SkuDetailsResponseListener {
        private QueryListener queryCallback;
        private String queryType;

        public SkuDetailsCallback(QueryListener queryCallback, String queryType) {
            this.queryCallback = queryCallback;
            this.queryType = queryType;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
            int responseCode = result.getResponseCode();
            try {
                // Details are cached before the listener check, so the map is filled even when no
                // query listener is set.
                if (skuDetailsMap == null) {
                    skuDetailsMap = new HashMap<>();
                }
                if (skuDetails != null) {
                    for (SkuDetails sku : skuDetails) {
                        // The first details stored for a SKU are kept; a later query for the same
                        // SKU does not replace them.
                        if (!skuDetailsMap.containsKey(sku.getSku())) {
                            skuDetailsMap.put(sku.getSku(), sku);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (queryCallback == null) {
                logError("警告:接收到查询商品回调，但查询商品接口为Null，请设置购买接口。eg:setOnQueryFinishedListener()");
                return;
            }
            // A non-zero code, or a null list with code 0, goes to onQueryFailed, which receives
            // the same possibly null list.
            if (responseCode == 0 && skuDetails != null) {
                queryCallback.onQuerySucceeded(queryType, skuDetails);
            } else {
                logDebug("[onQueryFail] responseCode: " + responseCode + "\n" + result.getDebugMessage());
                queryCallback.onQueryFailed(responseCode, queryType, skuDetails);
            }
        }
    }

    /**
     * The autoConsume flag picks the failure path: true schedules one delayed retry and false
     * reports to the consume listener.
     */
    private class ConsumeCallback implements ConsumeResponseListener {
        boolean autoConsume;

        public ConsumeCallback(boolean autoConsume) {
            this.autoConsume = autoConsume;
        }

        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            if (consumeListener == null) {
                logError("警告:接收到消耗商品回调，但消耗商品接口为Null，请设置消耗商品回调接口。eg:setOnConsumeFinishedListener()");
            }
            int responseCode = result.getResponseCode();
            logDebug("[onConsumeResponse] responseCode: " + responseCode);
            if (responseCode == 0) {
                if (consumeListener != null) {
                    consumeListener.onConsumed(purchaseToken);
                }
            } else {
                // A failed consume may be caused by a dropped connection, so reconnection is
                // started before the failure is handled.
                if (!isReady()) {
                    ensureConnected();
                }
                // ITEM_NOT_OWNED
                if (responseCode == 8) {
                    if (consumeListener != null) {
                        consumeListener.onItemNotOwned(purchaseToken);
                    }
                } else {
                    // With autoConsume the listener gets no failure call now. The retry runs with
                    // autoConsume false, so a second failure goes to onConsumeFailed instead of
                    // scheduling yet another retry.
                    if (autoConsume) {
                        retryConsume(purchaseToken);
                    } else {
                        if (consumeListener != null) {
                            consumeListener.onConsumeFailed(responseCode, purchaseToken);
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects details already fetched through querySkuDetailsAsync. The result of the flow is not
     * returned here; it arrives later in PurchaseUpdateCallback.
     */
    private void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        // When not ready, a reconnect is started and the purchase is dropped with onPurchaseError;
        // the caller has to call purchase again once connected.
        if (!isReady()) {
            logError("[purchase] error: BillingClient is null or is not ready, try connect again!");
            ensureConnected();
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("SDK unavailable, BillingClient is null or disconnected google play services!");
            }
            return;
        }
        logDebug("start [purchase] type: " + skuDetails.getType() + "  sku: " + skuDetails.getSku());
        BillingFlowParams flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Shared by the purchase callback and queryPurchases, so the same purchase can pass through
     * here more than once; the isAcknowledged check avoids asking again once Play reports it as
     * acknowledged.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase == null) {
            logDebug("purchase is null");
            return;
        }
        logDebug(purchase.toString());
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    logDebug(purchase.getSku() + "_[acknowledgePurchase]: " + billingResult.getResponseCode());
                }
            };
            // The acknowledge result is only logged; no listener is told whether it succeeded.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        } else {
            logDebug("purchase is Acknowledged ");
        }
        // The type comes from the configured SKU lists, not from the purchase, so a purchased SKU
        // missing from inAppSkus is never auto-consumed here.
        if ("inapp".equals(getSkuType(purchase.getSku()))) {
            if (SdkConfig.isAutoConsume()) {
                consume(purchase.getPurchaseToken());
            }
        }
    }

    /**
     * consume passes true and retryConsume passes false. Example: consume(token) while
     * disconnected starts a reconnect and schedules a retry; if the client is still not ready 3000
     * ms later, onConsumeFailed(204, token) is called.
     */
    private void consumePurchase(String purchaseToken, boolean autoConsume) {
        if (!isReady()) {
            logError("[consumeAsync] error: BillingClient is null or is not ready, try connect again!");
            ensureConnected();
            if (autoConsume) {
                logError("[consumeAsync] error: BillingClient is null or is not ready, 3 seconds later will consume again!");
                retryConsume(purchaseToken);
            } else {
                if (consumeListener != null) {
                    // 204 is this class's local code for a client that was not ready, not a Play
                    // response code.
                    consumeListener.onConsumeFailed(204, purchaseToken);
                }
            }
            return;
        }
        logDebug("[consumeAsync] purchaseToken: " + purchaseToken);
        ConsumeParams consumeParams =
                ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // A new callback per request keeps each request's autoConsume flag separate.
        ConsumeCallback consumeCallback = new ConsumeCallback(autoConsume);
        billingClient.consumeAsync(consumeParams, consumeCallback);
    }

    /**
     * Only "inapp" and "subs" are passed in, each selecting its own SKU list and type.
     */
    private void queryInventory(String inventoryType) {
        try {
            // Unlike the purchase and consume paths, this does not start a reconnect; it only
            // reports onQueryUnavailable.
            if (!isReady()) {
                logError(inventoryType + " [queryInventory] error: BillingClient is null or is not ready, try connect again!");
                if (queryListener != null) {
                    queryListener.onQueryUnavailable();
                }
            } else {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                if (inventoryType.equals("inapp")) {
                    //查询应用内商品
                    params.setSkusList(inAppSkus).setType("inapp");
                } else if (inventoryType.equals("subs")) {
                    //查询订阅商品
                    params.setSkusList(subsSkus).setType("subs");
                }
                // The listener is read now and stored in the callback, so it is the one set at
                // query time that gets the reply.
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsCallback(queryListener, inventoryType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on TaskScheduler after a fixed 3000 ms, with autoConsume false, which caps automatic
     * retries at one per consume call.
     */
    private void retryConsume(final String purchaseToken) {
        logDebug("[consumeRetry] 3 seconds later try consume purchase again!");
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                consumePurchase(purchaseToken, false);
            }
        }, 3000L);
    }


    private void logDebug(String s) {
        Logger.debug("SDK_Zorvia_Billing", s);
    }

    private void logError(String s) {
        Logger.error("SDK_Zorvia_Billing", s);
    }


    /**
     * 初始化
     *
     * @param appContext application context.
     * @return PurchaseManager instance
     */
    public PurchaseManager init(Context appContext) {
        logDebug("Zorvia Google Purchase SDK Version: " + SdkConfig.getVersion());
        // Later calls do nothing once the client exists. If Play services were unavailable, the
        // client stays null and a later init tries again.
        if (billingClient == null) {
            this.appContext = appContext.getApplicationContext();
            // The application context is used so the shared instance does not keep a reference to
            // an Activity.
            purchaseVerifier = PurchaseVerifier.getInstance().init(this.appContext);
            boolean checkGooglePlayService = PlayServicesChecker.isAvailable(this.appContext);
            if (checkGooglePlayService) {
                billingClientBuilder = BillingClient.newBuilder(this.appContext);
                billingClient = billingClientBuilder
                        .setListener(new PurchaseUpdateCallback())
                        .enablePendingPurchases()
                        .build();//支持pendingPurchase挂起购买类型！！！！！
                // Starts the asynchronous connection. Product queries need the SKU arrays, so
                // setInAppSkus and setSubsSkus should be called before init.
                ensureConnected();
            } else {
                logError("警告:GooglePlay服务处于不可用状态，请检查");
                // A connection listener must be set before init to receive this disconnect report.
                if (connectionListener != null) {
                    connectionListener.onDisconnected();
                }
            }
        }
        return instance;
    }

    /**
     * 设置消费商品回调接口，处理消耗成功或失败后结果
     *
     * @param listener callback listener
     * @return PurchaseManager instance
     */
    public PurchaseManager setConsumeListener(ConsumeListener listener) {
        consumeListener = listener;
        return instance;
    }

    /**
     * 设置购买商品回调接口，处理当购买成功或失败后结果
     *
     * @param listener callback listener
     * @return PurchaseManager instance
     */
    public PurchaseManager setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
        return instance;
    }

    /**
     * 设置查询商品接口，处理当查询完成后结果
     *
     * @param listener callback listener
     * @return PurchaseManager instance
     */
    public PurchaseManager setQueryListener(QueryListener listener) {
        queryListener = listener;
        return instance;
    }

    /**
     * 设置其他接口
     *
     * @param listener callback listener
     * @return PurchaseManager instance
     */
    public PurchaseManager setExtraListener(ExtraListener listener) {
        extraListener = listener;
        return instance;
    }

    /**
     * 设置查询未消耗接口，处理当查询完成后结果
     *
     * @param unconsumedListener callback listener
     * @return PurchaseManager instance
     */
    public PurchaseManager setUnconsumedListener(UnconsumedOrdersListener unconsumedListener) {
        this.unconsumedListener = unconsumedListener;
        return instance;
    }

    /**
     * 设置连接状态接口，用户GooglePlay服务的连接的结果
     *
     * @param listener callback listener
     * @return PurchaseManager instance
     */
    public PurchaseManager setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
        return instance;
    }

    /**
     * 是否打印Log
     *
     * @param debugMode 是否
     * @return PurchaseManager instance
     */
    public PurchaseManager setDebug(boolean debugMode) {
        SdkConfig.setDebug(debugMode);
        return instance;
    }

    /**
     * 设置应用内商品的skus
     *
     * @param skus android.product.skus
     * @return PurchaseManager instance
     */
    public PurchaseManager setInAppSkus(String[] skus) {
        // Arrays.asList returns a fixed-size list backed by the caller's array, so later writes to
        // that array show up in the configured SKUs.
        inAppSkus = Arrays.asList(skus);
        return instance;
    }

    /**
     * 启动应用商品购买页，要提前调用setInAppSkus()
     *
     * @param activity activity was used to launch billing form,must be a activity.
     * @param sku      sku.
     */
    public void purchase(final Activity activity, String sku) {
        // Every rejection here reports through onPurchaseError with a text message, not a Play
        // response code.
        if (TextUtils.isEmpty(sku)) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("skuid is null!");
            }
            return;
        }
        // An empty map means no details query has answered yet, which happens before connection or
        // while the first query is in flight.
        if (skuDetailsMap == null || skuDetailsMap.isEmpty()) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("SDK init fail or SDK is initing!");
            }
            return;
        }
        // A SKU is found only if it was in a list that was queried. Subscription details are also
        // cached, and the type check below rejects them.
        SkuDetails currSkuDetails = skuDetailsMap.get(sku);
        if (currSkuDetails == null) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid was't seted when sdk init!");
            }
            return;
        } else if (!"inapp".equals(currSkuDetails.getType())) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid's type is not 'inapp'!");
            }
            return;
        }

        launchPurchaseFlow(activity, currSkuDetails);
    }

    /**
     * 消费指定订单
     *
     * @param purchaseToken 购买交易的token
     */
    public void consume(String purchaseToken) {
        // Always uses the auto-retry path, so a transient failure is retried once before the
        // listener sees onConsumeFailed.
        consumePurchase(purchaseToken, true);
    }

    /**
     * 设置订阅商品的skus
     *
     * @param subsSkus google.product.skus
     * @return PurchaseManager instance
     */
    public PurchaseManager setSubsSkus(String[] subsSkus) {
        this.subsSkus = Arrays.asList(subsSkus);
        return instance;
    }

    /**
     * 获取商品类型
     *
     * @param productId product id
     * @return inapp sku or subs sku
     */
    public String getSkuType(String productId) {
        // The in-app list is checked first, so an id present in both lists is reported as "inapp".
        // Null means it is in neither list or the lists are unset.
        if (inAppSkus != null && inAppSkus.contains(productId)) {
            return "inapp";
        } else if (subsSkus != null && subsSkus.contains(productId)) {
            return "subs";
        }
        return null;
    }

    /**
     * 查询未发货的订单
     *
     * @param context context for get infos
     */
    public void queryUnconsumedOrders(Context context) {
        try {
            // The request describes the app and device; its JSON text is signed and sent as the
            // only field "sign" in the outer body.
            JSONObject request = new JSONObject();
            request.put("packageName", context.getPackageName());
            request.put("platform", DeviceInfo.platform);
            request.put("gaid", DeviceInfo.gaid);
            request.put("appVersion", DeviceInfo.appVersion);
            request.put("sdkVersion", SdkConfig.getVersion());
            String source = request.toString();
            logDebug("[queryUnConsumeOrders] request: " + source);
            String sign = RequestSigner.encrypt(source);
            JSONObject httpRequest = new JSONObject();
            httpRequest.put("sign", sign);
            // The endpoint URL is produced by passing the stored DeviceInfo value through
            // RequestSigner.decrypt. Listener callbacks come from HttpClient's callback, not from
            // this call.
            HttpClient.post(RequestSigner.decrypt(DeviceInfo.unconsumedOrdersUrl), httpRequest.toString(), new ResponseCallback() {
                @Override
                public void onFailure(HttpRequest request, IOException e) {
                    logDebug("[onFailure]: " + e.getMessage());
                    if (unconsumedListener != null) {
                        // 204 here means the HTTP call itself failed, and the message is the
                        // IOException's text.
                        unconsumedListener.onFailure(204, e.getMessage());
                    }
                }

                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        // The reply body is decoded as UTF-8 and run through RequestSigner.decrypt
                        // before JSON parsing, so a body that fails either step lands in the catch
                        // below with code 203.
                        String content = new String(response.body, "utf-8");
                        String decrypt = RequestSigner.decrypt(content);
                        JSONObject json = new JSONObject(decrypt);
                        int code = json.optInt("code");
                        // Only server code 200 counts as success; any other code, including 0 for
                        // a missing "code" field, goes to onFailure with the server's "msg".
                        if (code == 200) {
                            JSONArray arrayJson = json.optJSONArray("data");
                            if (arrayJson != null && arrayJson.length() > 0) {
                                // Each record is added before its fields are set, which is
                                // harmless because the list holds the same object. Missing numeric
                                // fields become 0.
                                ArrayList<PurchaseRecord> results = new ArrayList<>(arrayJson.length());
                                for (int i = 0; i < arrayJson.length(); i++) {
                                    JSONObject recordJson = arrayJson.getJSONObject(i);
                                    if (recordJson != null) {
                                        PurchaseRecord item = new PurchaseRecord();
                                        results.add(item);
                                        item.orderId = recordJson.optString("orderId");
                                        item.productId = recordJson.optString("productId");
                                        item.purchaseTime = recordJson.optLong("purchaseTimeMillis");
                                        item.purchaseToken = recordJson.optString("purchaseToken");
                                        item.billingResponse = recordJson.optInt("billingResponse", 0);
                                        // The explicit default 0 replaces PurchaseRecord's initial
                                        // -1 whenever the field is absent from the reply.
                                        item.purchaseState = recordJson.optInt("purchaseState", 0);
                                        item.consumptionState = recordJson.optInt("consumptionState", 0);
                                    }
                                }
                                if (unconsumedListener != null) {
                                    unconsumedListener.onSuccess(code, results);
                                }
                            } else {
                                // A 200 reply with no "data" array or an empty one yields
                                // onSuccess(200, null), not an empty list.
                                if (unconsumedListener != null) {
                                    unconsumedListener.onSuccess(code, null);
                                }
                            }
                        } else {
                            if (unconsumedListener != null) {
                                unconsumedListener.onFailure(code, json.optString("msg"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (unconsumedListener != null) {
                            // 203 covers any exception while decoding or parsing the reply, or
                            // while building records.
                            unconsumedListener.onFailure(203, "response data error");
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (unconsumedListener != null) {
                // 205 covers failures while building or signing the request, before anything is
                // sent.
                unconsumedListener.onFailure(205, "request failed");
            }
        }
    }

    /**
     * 检查连接状态，如果未连接会进行连接
     *
     * @return 断开返回false，已连接返回true
     */
    public boolean ensureConnected() {
        // Returns true only when already connected. False means either no client or a connection
        // attempt just started, whose outcome arrives later in the listener below.
        if (billingClient == null) {
            logError("初始化失败:mBillingClient==null");
            return false;
        }
        // Each call made while not ready starts a new connection attempt; no guard here tracks one
        // already in progress.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    retryCount = 0;
                    int connectionStatus = result.getResponseCode();
                    // After a successful setup, both SKU lists are queried at once, and owned
                    // in-app purchases are read after 3000 ms so they are handled a little later.
                    // onConnected then fires without waiting for either.
                    if (connectionStatus == 0) { //OK
                        // query sku details
                        queryInAppSkus();
                        querySubsSkus();
                        TaskScheduler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryInAppPurchases();
                            }
                        }, 3000L);

                        if (connectionListener != null) {
                            connectionListener.onConnected();// 连接建立，google play服务才可用
                        }
                    } else {
                        // 失败了才报错
                        logError("初始化失败:onError:code=" + connectionStatus);
                        if (connectionListener != null) {
                            connectionListener.onConnectionError(connectionStatus);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    logError("初始化失败:onBillingServiceDisconnected");
                    if (connectionListener != null) {
                        connectionListener.onDisconnected();// 连接断开 ,google play服务才可用，才可初始化
                    }
                }
            });
            // A connection attempt has only just been started, so callers treat false as "not
            // usable yet" and abandon or defer their work.
            return false;
        }
        return true;
    }

    /**
     * 查询应用内商品的详细信息
     *
     * @param sku android.product.sku
     * @return sku details
     */
    public SkuDetails getSkuDetails(String sku) {
        // Returns null both for unknown SKUs and before any details query has answered.
        if (skuDetailsMap == null) return null;
        try {
            return skuDetailsMap.get(sku);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 异步的，查询应用内商品
     */
    public void queryInAppSkus() {
        // An empty or unset list is only logged, which also covers the automatic query after
        // connection.
        if (inAppSkus == null || inAppSkus.size() <= 0) {
            logError("Please set inAppSKUS config first!");
            return;
        }
        queryInventory("inapp");
    }

    /**
     * 异步的，查询订阅商品
     */
    public void querySubsSkus() {
        if (subsSkus == null || subsSkus.size() <= 0) {
            logError("Please set subsSKUS config first!");
            return;
        }
        queryInventory("subs");
    }

    /**
     * 查询已购商品（inapp），
     */
    public List<Purchase> queryInAppPurchases() {
        return queryPurchases("inapp");
    }

    /**
     * Uses the synchronous queryPurchases, which reads owned purchases from the client. Each one
     * is acknowledged and, if configured, consumed before the list is returned.
     */
    private List<Purchase> queryPurchases(String purchaseType) {
        logDebug("[queryPurchases] " + purchaseType);
        if (!isReady()) {
            logError("[queryPurchases] error: BillingClient is null or is not ready, try connect again!");
            ensureConnected();
        } else {
            // When not ready, the branch above only starts a reconnect and the method falls
            // through to return null.
            Purchase.PurchasesResult result = billingClient.queryPurchases(purchaseType);
            if (result != null && result.getResponseCode() == 0) {
                List<Purchase> purchases = result.getPurchasesList();
                if (purchases != null) {
                    logDebug("[queryPurchases] size= " + purchases.size());
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                    return purchases;
                } else {
                    logDebug("[queryPurchases] size is null");
                }
            }
        }
        // Null covers not ready, a non-zero response code, and a null purchase list alike, so
        // callers cannot tell these cases apart from the return value.
        return null;
    }

    /**
     * client是否Ready，爱连接
     *
     * @return ready or not.
     */
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }


    /**
     * 连接变化-Listener
     */
    public interface ConnectionListener {

        /**
         * 连接已建立，google play服务可用
         */
        void onConnected();

        /**
         * Receives the non-zero response code from billing setup; code 0 goes to onConnected
         * instead.
         */
        void onConnectionError(int code);

        /**
         * 连接断开，google play服务才可用
         */
        void onDisconnected();
    }

    /**
     * 商品查询 回调
     */
    public interface QueryListener {
        /**
         * 查询failed，google服务不可用
         */
        void onQueryUnavailable();

        /**
         * 查询FAILED
         */
        void onQueryFailed(int errorCode, String inventoryType, List<SkuDetails> skuDetailsList);

        /**
         * 查询SUCCESS
         */
        void onQuerySucceeded(String inventoryType, List<SkuDetails> skuDetailsList);
    }

    /**
     * 消耗商品回调
     */
    public interface ConsumeListener {
        /**
         * 消耗失败
         */
        void onConsumeFailed(int errorCode, String purchaseToken);

        /**
         * 消耗成功
         */
        void onConsumed(String purchaseToken);

        /**
         * 商品未拥有
         */
        void onItemNotOwned(String purchaseToken);
    }

    /**
     * 购买结果回调
     */
    public interface PurchaseListener {
        /**
         * 购买取消
         */
        void onUserCancelled();

        /**
         * 购买失败
         *
         * @param resultCode google play callback result code
         */
        void onPurchaseFailed(int resultCode);

        /**
         * 购买成功
         *
         * @param resultCode google play callback result code
         * @param purchase   the purchase result
         */
        void onPurchaseCompleted(int resultCode, Purchase purchase);

        /**
         * Called with a message for checks made by this class before any Play flow starts, such as
         * an empty SKU, missing details or a client that is not ready.
         */
        void onPurchaseError(String errorMsg);

        /**
         * 购买挂起
         *
         * @param resultCode google play callback result code
         * @param purchase   the purchase result
         */
        void onPurchasePending(int resultCode, Purchase purchase);
    }

    /**
     * Failure codes are either the server's own code or the local codes 203 (bad reply), 204 (HTTP
     * failure) and 205 (request not built). onSuccess always gets 200, with a null list when there
     * are no orders.
     */
    public interface UnconsumedOrdersListener {
        void onFailure(int errorCode, String errorMsg);

        void onSuccess(int resultCode, List<PurchaseRecord> results);
    }

    public interface ExtraListener {
    }

}
