/*
 * Stand-in for the account server, which is outside this project: a small local HTTP server that
 * issues SMS codes and checks phone logins; printing a code stands for the SMS. Start it alone with
 * java stubs/java/stubs/accountserver/AccountServer.java http://127.0.0.1:8766
 */
package stubs.accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer {
    public static final int WRONG_CODE = 1001;

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts the server at the address of the setting mpg_account_server. */
    public AccountServer(String address) throws IOException {
        URI uri = URI.create(address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/sms/code", exchange -> {
            String phone = form(exchange).get("phone");
            boolean sent = phone != null && phone.matches("\\d{11}");
            if (sent) {
                codes.put(phone, String.format("%06d", new SecureRandom().nextInt(1000000)));
                System.out.println("SMS to " + phone + ": " + codes.get(phone));
            }
            reply(exchange, "{\"code\":0,\"sent\":" + sent + "}");
        });
        server.createContext("/login/phone", exchange -> {
            Map<String, String> form = form(exchange);
            String phone = form.get("phone");
            if (phone == null || !codes.remove(phone, form.get("code"))) {
                reply(exchange, "{\"code\":" + WRONG_CODE + ",\"message\":\"wrong phone or code\"}");
                return;
            }
            String uid = uids.computeIfAbsent(phone, p -> UUID.randomUUID().toString());
            reply(exchange, "{\"code\":0,\"uid\":\"" + uid + "\",\"token\":\"" + UUID.randomUUID() + "\"}");
        });
        server.start();
    }

    /** The latest code issued for the phone, or null; a test's own call. */
    public String latestCode(String phone) {
        return codes.get(phone);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new AccountServer(args[0]);
    }
}
