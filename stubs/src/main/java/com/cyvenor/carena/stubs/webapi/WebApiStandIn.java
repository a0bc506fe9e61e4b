// Stand-in for the product's web site API: refuses every licence, prints and accepts posted replays and trophies.
package com.cyvenor.carena.stubs.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WebApiStandIn {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebApiStandIn::handle);
        server.start();
        System.out.println("[web-api] listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[web-api] " + exchange.getRequestMethod() + " " + path + " " + body.replace('\n', ' '));
        boolean post = "POST".equals(exchange.getRequestMethod());
        switch (path) {
            // No key is known here, so every licence is refused.
            case "/api/license/validate" -> answer(exchange, 403, "{\"valid\":false}");
            case "/api/replays", "/api/trophies" -> {
                if (post) answer(exchange, 200, "{\"ok\":true}");
                else answer(exchange, 405, "{\"error\":\"POST only\"}");
            }
            default -> answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
