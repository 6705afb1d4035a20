package com.dravanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the backend that registers WiFi scales: not SDK code. The JDK's HTTP server on
 * 127.0.0.1 at a port of its own choosing; it takes the SDK's form (appId, mac, modelId, secret),
 * keeps which app each device belongs to, and refuses a request without appId or mac (400) and a
 * device registered to another app (409).
 */
public class BackendStandIn {

    private final HttpServer server;
    private final Map<String, String> appOfDevice = new ConcurrentHashMap<>();

    public BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/device/register", this::register);
        server.start();
    }

    /**
     * The url to hand to initSdk.
     */
    public URI getUrl() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/device/register");
    }

    /**
     * The app that the device is registered to, null for none.
     */
    public String appOf(String mac) {
        return appOfDevice.get(mac);
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String appId = form.get("appId");
        String mac = form.get("mac");
        int status = 200;
        String answer = "registered";
        if (appId == null || appId.isEmpty() || mac == null || mac.isEmpty()) {
            status = 400;
            answer = "appId and mac are required";
        } else {
            String owner = appOfDevice.putIfAbsent(mac, appId);
            if (owner != null && !owner.equals(appId)) {
                status = 409;
                answer = "device is registered to another app";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
