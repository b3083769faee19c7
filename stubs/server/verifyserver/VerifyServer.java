/*
 * Stand-in for the SDK maker's verification server, which can't be had here: HTTP on 127.0.0.1.
 * It decrypts the request's {"sign": ...} with RequestSigner and answers encrypted JSON built from
 * it. By default the order is unpaid (code 200, purchaseState 1) and there are no unconsumed
 * orders (code 200, no data); only a test's own call sets another answer.
 */
package verifyserver;

import com.galsavo.google.billing.crypto.RequestSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyServer {
    public static final String PRODUCT_PATH = "/verify/product";
    public static final String SUBSCRIPTION_PATH = "/verify/subscription";
    public static final String UNCONSUMED_PATH = "/orders/unconsumed";

    private final HttpServer server;
    private int code = 200;
    private int purchaseState = 1;
    private JSONArray orders;
    private boolean garbled;
    /** The last request, decrypted, and the path it came to. */
    public volatile JSONObject lastRequest;
    public volatile String lastPath;

    public VerifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's call: the code of every answer. */
    public void setCode(int code) {
        this.code = code;
    }

    /** A test's call: the purchaseState of a verified order; 0 is paid. */
    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    /** A test's call: the unconsumed orders. */
    public void setOrders(JSONArray orders) {
        this.orders = orders;
    }

    /** A test's call: answers text that doesn't decrypt. */
    public void setGarbled(boolean garbled) {
        this.garbled = garbled;
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            String sign = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "utf-8")).getString("sign");
            JSONObject request = new JSONObject(RequestSigner.decrypt(sign));
            lastPath = exchange.getRequestURI().getPath();
            lastRequest = request;
            JSONObject response = new JSONObject().put("code", code);
            if (code != 200) {
                response.put("msg", "error " + code);
            } else if (UNCONSUMED_PATH.equals(lastPath)) {
                response.putOpt("data", orders);
            } else {
                response.put("data", new JSONObject()
                        .put("orderId", request.getString("orderId"))
                        .put("purchaseToken", request.getString("purchaseToken"))
                        .put("purchaseState", purchaseState));
            }
            body = (garbled ? "not encrypted" : RequestSigner.encrypt(response.toString())).getBytes("utf-8");
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
