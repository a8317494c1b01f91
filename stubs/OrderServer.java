/*
 * A stand-in for the order server, which can't be had here: JDK only, orders kept in memory,
 * listening on 127.0.0.1. Run: java stubs/OrderServer.java 8080
 *   GET  /order/query?orderNo=A1                   extend.order_url, a page on this server
 *   GET  /order/query?orderNo=A1&queryResult=true  extend.result, 0 (unpaid) until set
 *   POST /order/result?orderNo=A1&result=1         sets the result: 1 paid, 2 failed
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrderServer {
    private static final Map<String, Integer> results = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/order/query", ex -> {
            Map<String, String> query = query(ex);
            String orderNo = query.get("orderNo");
            if (orderNo == null) {
                send(ex, 200, "{\"code\":\"1\",\"desc\":\"orderNo is missing\"}");
                return;
            }
            int result = results.computeIfAbsent(orderNo, no -> 0);
            String extend = "true".equals(query.get("queryResult")) ? "{\"result\":" + result + "}"
                    : "{\"order_url\":\"http://127.0.0.1:" + port + "/pay?orderNo="
                    + URLEncoder.encode(orderNo, StandardCharsets.UTF_8) + "\"}";
            send(ex, 200, "{\"code\":\"0\",\"desc\":\"ok\",\"orderCreateResult\":{\"extend\":" + extend + "}}");
        });
        server.createContext("/order/result", ex -> {
            Map<String, String> query = query(ex);
            String orderNo = query.get("orderNo");
            String result = query.get("result");
            if (!"POST".equals(ex.getRequestMethod()) || orderNo == null
                    || !("1".equals(result) || "2".equals(result))) {
                send(ex, 400, "POST with orderNo and result 1 (paid) or 2 (failed)\n");
                return;
            }
            results.put(orderNo, Integer.valueOf(result));
            send(ex, 200, "order " + orderNo + ": result " + result + "\n");
        });
        server.createContext("/pay", ex -> send(ex, 200, "Payment page of order " + query(ex).get("orderNo") + "\n"));
        server.start();
        System.out.println("Order server stand-in on http://127.0.0.1:" + port + "/");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
