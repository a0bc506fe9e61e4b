/*
 * Starts a JDK HttpServer on a free loopback port as soon as it is constructed. It records the
 * method, path, body and X-API-Key header of every request and answers each one with the current
 * status and answer text. Tests read requests directly or poll it with await.
 */
package com.cyvenor.carena;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** A local HTTP receiver on 127.0.0.1 (port chosen at run time) that keeps every request and answers a set status. */
public final class Receiver implements AutoCloseable {

    /**
     * apiKey is null when the request carried no such header.
     */
    public record Request(String method, String path, String body, String apiKey) {
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a value set on the test thread is seen by the server's handler thread; defaults
     * to 204 No Content.
     */
    public volatile int status = 204;
    public volatile String answer = "";
    private final HttpServer http;

    public Receiver() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body,
                    exchange.getRequestHeaders().getFirst("X-API-Key")));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which an empty answer with
            // status 204 requires.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Waits up to 10 s until at least n requests arrived; returns them. */
    public List<Request> await(int n) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (requests.size() < n && System.nanoTime() < end) Thread.sleep(20);
        return requests;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
