/*
 * Sends one purchase at a time to a verification server and turns the reply into listener
 * callbacks. verifyPurchase builds a PurchaseRecord, replaces the tracked order list with it and
 * calls sendOrder, which encrypts a JSON body and posts it. The HTTP reply is decrypted and passed
 * to updateOrderState. A code of 100 schedules checkOrders three seconds later, which re-sends
 * pending records until the verify window from SdkConfig runs out; the order is then treated as
 * verified. State lives in the singleton: the order list, the listener, the shared date format and
 * the checkingOrder flag that keeps only one re-check queued.
 */
package com.galsavo.google.billing;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.galsavo.google.billing.config.DeviceInfo;
import com.galsavo.google.billing.app.AdjustHelper;
import com.galsavo.google.billing.app.AppInfo;
import com.galsavo.google.billing.crypto.RequestSigner;
import com.galsavo.google.billing.http.HttpClient;
import com.galsavo.google.billing.http.HttpRequest;
import com.galsavo.google.billing.http.HttpResponse;
import com.galsavo.google.billing.http.ResponseCallback;
import com.galsavo.google.billing.util.Logger;
import com.galsavo.google.billing.util.PlayServicesChecker;
import com.galsavo.google.billing.util.TaskScheduler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PurchaseVerifier2 {
    /**
     * Compared with each record's billingResponse in updateOrderState and checkOrders, and records
     * whose code differs are skipped. Nothing in this class assigns it.
     */
    public static int purchaseCode;
    private static final PurchaseVerifier2 instance = new PurchaseVerifier2();
    /**
     * The pattern writes a literal Z followed by the numeric zone offset. The same format produces
     * a record's start time in verifyPurchase and parses it back in isWithinVerifyWindow, so both
     * sides must stay in step.
     */
    private SimpleDateFormat dateFormat;
    private VerifyListener listener;
    /**
     * Null until the first verifyPurchase. After that it holds only the most recent record,
     * because each call clears it.
     */
    private ArrayList<PurchaseRecord> orders;

    private boolean checkingOrder;

    private PurchaseVerifier2() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
        orders = null;
        checkingOrder = false;
        listener = null;
    }

    public static PurchaseVerifier2 getInstance() {
        return instance;
    }

    private void sendOrder(final PurchaseRecord record) {
        if (record==null)
            return;
        try {
            JSONObject jo = new JSONObject();
            jo.put("orderId", record.orderId);
            jo.put("packageName", record.packageName);
            jo.put("purchaseTime", record.purchaseTime);
            jo.put("purchaseToken", record.purchaseToken);
            // originalJson carries the SKU type, so in-app orders send the product id as productId
            // and all others send it as subscriptionId.
            jo.put(SdkConfig.TYPE_INAPP.equals(record.originalJson) ? "productId" : "subscriptionId", record.productId);
            jo.put("billingResponse", record.billingResponse);
            // localTime is the record's creation time formatted by dateFormat, not the Play
            // purchase time.
            jo.put("localTime", record.signatureValue);
            jo.put("expandInfo", record.errorMessage);
            jo.put("appVersion", DeviceInfo.appVersion);
            jo.put("sdkVersion", SdkConfig.getVersion());
            // price, priceAmountMicros and priceCurrencyCode come from the fields that
            // verifyPurchase filled with the SKU detail's price string, micros and currency code.
            jo.put("price", record.accountId);
            jo.put("priceAmountMicros", record.lastUpdateTime);
            jo.put("priceCurrencyCode", record.sku);
            jo.put("platform", DeviceInfo.platform);
            jo.put("gaid", DeviceInfo.gaid);
            jo.put("adjust_id", AdjustHelper.getAdjustId());
            jo.put("fineboost_id", "");
            jo.put("osv", DeviceInfo.osVersion);
            jo.put("model", DeviceInfo.model);
            jo.put("language", DeviceInfo.language);
            jo.put("country", DeviceInfo.country);
            String content = jo.toString();
            log("send request: " + content);
            // The whole JSON is encrypted and becomes the single sign field of a new body.
            String result = RequestSigner.encrypt(content);
            jo = new JSONObject();
            jo.put("sign", result);
            // In-app orders go to the address produced by passing verifySignKey through
            // RequestSigner.decrypt. Subscriptions replace it with productVerifyUrl as stored.
            String url = RequestSigner.decrypt(DeviceInfo.verifySignKey);
            url = SdkConfig.TYPE_SUBS.equals(record.originalJson) ? DeviceInfo.productVerifyUrl : url;

            HttpClient.post(url, jo.toString(), new ResponseCallback() {

                @Override
                public void onFailure(HttpRequest request, IOException e) {

                    // A network failure reports state 204 and leaves the order list untouched, so
                    // no re-check is scheduled.
                    e.printStackTrace();
                    log("[onFailure]: " + e.getMessage());
                    if (listener != null)
                        listener.onVerifyStatus(204, record);
                }

                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        // The body is read as UTF-8 and decrypted before parsing. Any exception
                        // from here on reports state 203.
                        String respContent = RequestSigner.decrypt(new String(response.body, "utf-8"));
                        log("[send] respContent==>" + respContent);
                        JSONObject jo = new JSONObject(respContent);

                        int code = jo.optInt("code");
                        String orderId = record.orderId;
                        String purchaseToken = record.purchaseToken;
                        // Stays -1 unless the code is 200 with a data object. If that object lacks
                        // purchaseState, optInt yields 0.
                        int purchaseState = -1;

                        if (code == 200) {
                            JSONObject jd = jo.optJSONObject("data");
                            if (jd != null) {
                                orderId = jd.optString("orderId", orderId);
                                // The server's token replaces the local one, and updateOrderState
                                // matches records on the token passed here.
                                purchaseToken = jd.optString("purchaseToken", purchaseToken);
                                purchaseState = jd.optInt("purchaseState");
                                if(SdkConfig.TYPE_INAPP.equals(record.originalJson)) {
                                    // With no consumptionState from the server, an in-app order
                                    // defaults to consumed (1) in sandbox mode and to 0 otherwise.
                                    int consumptionState = SdkConfig.isSandboxMode() ? 1 : 0;
                                    record.consumptionState = jd.optInt("consumptionState", consumptionState);
                                }else{
                                    long startTime = jd.optLong("startTimeMillis");
                                    long endTime = jd.optLong("expiryTimeMillis");
                                    long nextTime = jd.optLong("serverTimeMillis");
                                    boolean autoRenew = jd.optBoolean("autoRenewing");

                                    record.startTime = startTime;
                                    record.endTime = endTime;
                                    record.nextBillingTime = nextTime;
                                    record.autoRenewing = autoRenew;
                                }
                            }
                        } else {
                            String msg = jo.optString("msg");
                            log("[onResponse] code==>" + code + " , msg==>" + msg + ", next will check order again with google");
                        }
                        // Runs for every code, passing the server code as the status.
                        updateOrderState(purchaseToken, code, purchaseState);
                    }catch (Exception e){
                        e.printStackTrace();
                        if (listener != null)
                            listener.onVerifyStatus(203, record);
                    }

                }
            });
        } catch (Exception e) {
            // Errors while building or encrypting the request are only printed, and no callback
            // fires.
            e.printStackTrace();
        }
    }

    private void log(String msg) {
        Logger.debug("SDK_Billing_VerifyHelper", msg);
    }

    /**
     * Finds tracked records with the current purchaseCode and the given token, stores the server
     * code in quantity and stamps expiryTime with the current time. purchaseState is written only
     * while it is still -1, so once a state is set a later reply cannot change it. Code 200
     * reports finished when the state is 0 and status otherwise. Code 100 re-checks or, past the
     * window, forces success. Code 500 reports finished, and any other code reports status.
     */
    private void updateOrderState(String token, int status, int purchaseState) {
        boolean hasNotChecked;

        log("[updateOrderState] purchaseToken: " + token + "; responseState: " + status + "; purchaseState: " + purchaseState);

        if (orders == null) {
            log("[updateOrderState] orders == null");
            return;
        }
        for (PurchaseRecord r : orders) {
            if (r.billingResponse != purchaseCode) {
                continue;
            }
            if (token.equals(r.purchaseToken)) {
                r.quantity = status;
                hasNotChecked = false;
                if (r.purchaseState == -1) {
                    hasNotChecked = true;
                }
                if (hasNotChecked) {
                    r.purchaseState = purchaseState;
                }
                r.expiryTime = System.currentTimeMillis();
                if (r.quantity == 200) {
                    if (hasNotChecked) {
                        // Example: code 200 with purchaseState 0 calls onVerifyFinished, while
                        // purchaseState 1 calls onVerifyStatus(200, r).
                        if (purchaseState == 0) {
                            log("[updateOrderState] onVerifyFinish - " + r.orderId);
                            if (listener != null)
                                listener.onVerifyFinished(r);
                        } else {
                            log("[updateOrderState] onVerifyError - " + r.orderId);
                            if (listener != null)
                                listener.onVerifyStatus(r.quantity, r);
                        }
                    } else {
                        log("[updateOrderState] hasNotChecked: " + hasNotChecked + " or mVerifyPurchaseListener == null");
                    }
                } else if (r.quantity == 100) {
                    // A 100 reply carries no data, so purchaseState stays -1 and the record keeps
                    // qualifying for re-checks. The window is measured from the record's creation
                    // time, so each pass moves closer to the limit.
                    boolean isNotMax = isWithinVerifyWindow(r);
                    log("[updateOrderState] hasNotChecked: " + hasNotChecked + "; maxVerifyTime= " + SdkConfig.getMaxVerifyTime()
                            + "; isNotMax= " + isNotMax);
                    if (hasNotChecked) {
                        if(isNotMax) {
                            scheduleCheckOrder();
                        }else{
                            // 超时按照 购买验证成功处理
                            log("[updateOrderState] verify purchase time out, finish verify action!");
                            // Past the window the order is reported as finished with code 200 and
                            // purchaseState 2. In sandbox mode, in-app orders are also marked
                            // consumed.
                            r.quantity = 200;
                            r.purchaseState = 2;
                            if(SdkConfig.TYPE_INAPP.equals(r.originalJson) && SdkConfig.isSandboxMode()) {
                                r.consumptionState = 1;
                            }
                            if(listener!=null)
                                listener.onVerifyFinished(r);
                        }
                    }
                } else if (r.quantity == 500) {
                    if (listener != null)
                        listener.onVerifyFinished(r);
                } else {
                    if (listener != null)
                        listener.onVerifyStatus(r.quantity, r);
                }
            }
        }
    }

    /**
     * Runs on the scheduler after the three-second delay. It re-sends only records still at code
     * 100 with the current purchaseCode, then clears checkingOrder so the next 100 reply can queue
     * another pass.
     */
    private void checkOrders(){
        log("[checkOrder] ");
        if (orders == null) {
            log("[checkOrder] orders == null");
            return;
        }
        for (PurchaseRecord r : orders) {
            if (r.billingResponse != purchaseCode) {
                continue;
            }

            if (r.quantity != 100){
                continue;
            }
            log("[checkOrder] -> send - orderId: " + r.orderId);
            sendOrder(r);
        }
        checkingOrder = false;
    }

    /**
     * Elapsed time adds three seconds for the next check's delay. A record made 57 s ago gives
     * 60000 ms, which is within a 60000 ms maximum but not a 59000 ms one. A start time that fails
     * to parse counts as within the window.
     */
    private boolean isWithinVerifyWindow(PurchaseRecord order){
        boolean isWithin = true;
        try {
            Date date = dateFormat.parse(order.signatureValue);
            long startTime = date.getTime();
            long now = System.currentTimeMillis();
            long elapsedTime = (now - startTime) + 3 * 1000;
            isWithin = elapsedTime <= SdkConfig.getMaxVerifyTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isWithin;
    }

    private void scheduleCheckOrder(){
        if(checkingOrder){
            log("[startCheckOrder] onCheckingOrder is true, return");
            return;
        }
        checkingOrder = true;
        log("[startCheckOrder]");
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                log("[scheduleTask] to checkOrder -->");
                checkOrders();
            }
        }, 3 * 1000);
    }

    /**
     * Each parameter's contents differ from its name: originalJson gets the order type, accountId
     * the price string and lastUpdateTime the price micros, and currencyCode is stored in sku.
     * Earlier records are discarded, so a late reply for a previous order matches nothing in
     * updateOrderState.
     */
    public void verifyPurchase(int billingResponse, String originalJson, String productId, String accountId,
                               long lastUpdateTime, String currencyCode, String orderId, String token,
                               long purchaseTime, String detailedResponseCode) {

        log("[verifyPurchase] 发起订单验证purchaseCode: " + billingResponse);
        if (orders == null || orders.size() == 0) {
            orders = new ArrayList<>();
        } else {
            orders.clear();
        }

        PurchaseRecord record = new PurchaseRecord();
        record.originalJson = originalJson;
        record.productId = productId;
        record.accountId = accountId;
        record.lastUpdateTime = lastUpdateTime;
        record.sku = currencyCode;
        record.orderId = orderId;
        record.packageName = DeviceInfo.packageName;
        record.purchaseTime = purchaseTime;
        record.purchaseToken = token;
        record.billingResponse = billingResponse;
        record.signatureValue = dateFormat.format(new Date());
        record.consumptionState = SdkConfig.isSandboxMode() ? 1 : 0;
        //50 characters limited
        if (!TextUtils.isEmpty(detailedResponseCode)) {
            // The value is cut to its first 50 characters, so a 70-character code keeps characters
            // 0 to 49.
            if (detailedResponseCode.length() > 50) {
                record.errorMessage = detailedResponseCode.substring(0, 50);
            } else {
                record.errorMessage = detailedResponseCode;
            }
        }
        orders.add(record);

        sendOrder(record);
    }

    /**
     * Fills the DeviceInfo fields that sendOrder reports. The advertising id arrives later through
     * the callback, so requests sent before it returns carry whatever gaid held until then.
     */
    public void init(Context context) {
        DeviceInfo.platform = "1";
        DeviceInfo.language = Locale.getDefault().getLanguage();
        DeviceInfo.country = Locale.getDefault().getCountry();
        DeviceInfo.osVersion = Build.VERSION.RELEASE;
        DeviceInfo.model = Build.MODEL;
        DeviceInfo.packageName = context.getPackageName();
        DeviceInfo.appVersion = AppInfo.getAppVersion(context);
        try{
            PlayServicesChecker.fetchGaid(context.getApplicationContext(), new PlayServicesChecker.GaidCallback() {
                @Override
                public void onResult(String gaid) {
                    DeviceInfo.gaid = gaid;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setListener(VerifyListener l) {
        listener = l;
    }

    /**
     * onVerifyStatus receives either a local code (203 for a reply that failed to decode, 204 for
     * a network failure) or the server code. onVerifyFinished signals a completed check, including
     * a timed-out one.
     */
    public interface VerifyListener{
        void onVerifyStatus(int state, PurchaseRecord purchaseRecord);
        void onVerifyFinished(PurchaseRecord purchaseRecord);
    }
}
