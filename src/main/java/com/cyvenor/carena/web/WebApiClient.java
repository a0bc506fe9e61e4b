package com.cyvenor.carena.web;

import com.cyvenor.carena.tournament.TrophyPayload;
import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts replay payloads and trophies to the web API with the API key. Replays go through the
 * disk queue first and leave it only when the API answers 2xx. Every send is asynchronous, so
 * the server thread never waits on the network.
 */
public class WebApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private static final Gson GSON = new Gson();
    private static final String REPLAYS_PATH = "/api/replays";
    private static final String TROPHIES_PATH = "/api/trophies";
    private static final String API_KEY_HEADER = "X-API-Key";
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String baseUrl;
    private final String apiKey;
    private final ReplayQueue queue;
    /** Queue ids with a post under way, so a retry never sends the same file twice at once. */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    public WebApiClient(String baseUrl, String apiKey, ReplayQueue queue) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = apiKey;
        this.queue = queue;
    }

    public void enqueueAndSend(ReplayPayload payload) {
        String json = GSON.toJson(payload);
        String id = queue.add(json);
        // If the file could not be written the payload is still posted once, only without a retry.
        if (id == null) {
            post(REPLAYS_PATH, json);
            return;
        }
        deliver(id, json);
    }

    /** Posts every queued payload again; those already on their way are skipped. */
    public void retryPending() {
        queue.pending().forEach(this::deliver);
    }

    public void sendTrophy(TrophyPayload payload) {
        post(TROPHIES_PATH, GSON.toJson(payload));
    }

    private void deliver(String id, String json) {
        if (!inFlight.add(id)) return;
        post(REPLAYS_PATH, json).whenComplete((delivered, ex) -> {
            // A delivered id stays in the set, so a retry that listed its file just before the
            // removal cannot post it again.
            if (Boolean.TRUE.equals(delivered)) queue.remove(id);
            else inFlight.remove(id);
        });
    }

    /** Completes with true on a 2xx answer and false on anything else; it never completes exceptionally. */
    private CompletableFuture<Boolean> post(String path, String json) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + path))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header(API_KEY_HEADER, apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        int status = response.statusCode();
                        if (status >= 200 && status < 300) return true;
                        LOGGER.warn("[CArena] Web API {} error: HTTP {} - {}", path, status, response.body());
                        return false;
                    })
                    .exceptionally(ex -> {
                        LOGGER.warn("[CArena] Web API {} failed: {}", path, ex.getMessage());
                        return false;
                    });
        } catch (Exception e) {
            // A malformed URL fails here, before anything is sent.
            LOGGER.warn("[CArena] Web API {} send error: {}", path, e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }
}
