/*
 * Stand-in for the payment server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * creates, verifies and cancels transactions from what it receives. A new transaction stays
 * PENDING (unpaid) until a test's own call to setStatus changes it; it never marks anything paid.
 * Run it alone with `main [port]`, or in-process with start(port); 0 takes a free port.
 */
package com.talvavan.sp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentServer {
    /** A request as received: its path, its "token" header and its form fields. */
    public static class Request {
        public final String path;
        public final String token;
        public final Map<String, String> body;

        Request(String path, String token, Map<String, String> body) {
            this.path = path;
            this.token = token;
            this.body = body;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** Each transaction's answer fields (order fields, transactionId, txStatus) by transactionId. */
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PaymentServer start(int port) throws IOException {
        return new PaymentServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Payment server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets the status of an order's transaction, as the customer's bank would. */
    public void setStatus(String orderId, String txStatus) {
        transactionOf(orderId).put("txStatus", txStatus);
    }

    public String getStatus(String orderId) {
        return transactionOf(orderId).get("txStatus");
    }

    private Map<String, String> transactionOf(String orderId) {
        for (Map<String, String> transaction : transactions.values()) {
            if (orderId.equals(transaction.get("orderId"))) {
                return transaction;
            }
        }
        throw new IllegalArgumentException("No transaction for order " + orderId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        String token = exchange.getRequestHeaders().getFirst("token");
        Map<String, String> body = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                body.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        received.add(new Request(path, token, body));

        int code = 200;
        Map<String, String> answer = new LinkedHashMap<>();
        Map<String, String> transaction = transactions.get(String.valueOf(body.get("transactionId")));
        if (path.endsWith("/processpayment") || path.endsWith("/upi-submit")) {
            answer = createOrder(token, body);
        } else if (!path.endsWith("/upi-verify") && !path.endsWith("/upi-cancel")) {
            code = 404;
            answer.put("message", "No such path: " + path);
        } else if (transaction == null || !tokens.get(body.get("transactionId")).equals(token)) {
            code = 401;
            answer.put("message", "Unknown transaction or wrong token");
        } else if (path.endsWith("/upi-verify")) {
            answer = transaction;
        } else {
            transaction.put("txStatus", "CANCELLED");
            answer.put("status", "OK");
        }

        byte[] bytes = json(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> createOrder(String token, Map<String, String> body) {
        Map<String, String> answer = new LinkedHashMap<>();
        String orderId = body.getOrDefault("orderId", "");
        String amount = body.getOrDefault("orderAmount", "");
        String currency = body.getOrDefault("orderCurrency", "");
        if (token == null || !token.equals(body.get("tokenData"))) {
            answer.put("status", "ERROR");
            answer.put("message", "The token header does not match tokenData");
        } else if (orderId.isEmpty() || amount.isEmpty()) {
            answer.put("status", "ERROR");
            answer.put("message", orderId.isEmpty() ? "orderId is missing" : "orderAmount is missing");
        } else {
            String transactionId = UUID.randomUUID().toString();
            Map<String, String> transaction = new ConcurrentHashMap<>();
            transaction.put("orderId", orderId);
            transaction.put("orderAmount", amount);
            transaction.put("orderCurrency", currency);
            transaction.put("transactionId", transactionId);
            transaction.put("txStatus", "PENDING");
            transactions.put(transactionId, transaction);
            tokens.put(transactionId, UUID.randomUUID().toString());
            answer.put("status", "OK");
            answer.put("transactionId", transactionId);
            answer.put("jwtToken", tokens.get(transactionId));
            answer.put("link", "upi://pay?tr=" + transactionId + "&tid=" + URLEncoder.encode(orderId, StandardCharsets.UTF_8)
                    + "&am=" + URLEncoder.encode(amount, StandardCharsets.UTF_8) + "&cu=" + URLEncoder.encode(currency, StandardCharsets.UTF_8));
        }
        return answer;
    }

    private static String json(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            json.append(json.length() == 1 ? "" : ",").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
