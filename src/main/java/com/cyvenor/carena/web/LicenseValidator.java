/*
 * Sends the configured key as a JSON POST to the web API's validate path and reduces the answer to
 * valid or not. validateSync blocks its caller on one request. tick, called once per server tick,
 * starts a background request every RECHECK_TICKS ticks, and the checking flag keeps at most one
 * of those pending. Both paths build the request in request() and judge the response in
 * accepted(). On acceptance, accepted() also stores the returned owner name that getOwnerName
 * reads. A background refusal is only logged and changes no state.
 */
package com.cyvenor.carena.web;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the web API whether the licence key is valid. Only a 2xx answer whose JSON body holds
 * {@code "valid": true} counts as valid; every other outcome is a refusal.
 */
public class LicenseValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private static final Gson GSON = new Gson();
    private static final String VALIDATE_PATH = "/api/license/validate";
    /**
     * Bounds three waits: the connection, each request, and the future awaited in validateSync and
     * tick.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /** One hour of server ticks between background checks. */
    private static final int RECHECK_TICKS = 72000;

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final String apiUrl;
    private final String key;
    /**
     * True while a background check is pending; only tick sets it and only that check's completion
     * clears it.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Volatile because tick's completion runs off the server thread and may write it while
     * getOwnerName reads it; stays empty until an accepted answer carries an owner.
     */
    private volatile String ownerName = "";
    /**
     * Only tick touches it, so it counts calls to tick and nothing else.
     */
    private int tickCounter;

    public LicenseValidator(String apiUrl, String key) {
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        this.key = key;
    }

    /** Blocks for at most the timeout; a failure, an error status or no answer in time means invalid. */
    public boolean validateSync() {
        try {
            // Waiting past the timeout throws a TimeoutException that lands in the generic catch,
            // so an API that never answers counts as invalid.
            HttpResponse<String> response = request().get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
            return accepted(response);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and returns false without logging.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.error("[CArena] License check failed: {}", e.toString());
        }
        return false;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /** Called every server tick; checks again in the background every RECHECK_TICKS ticks. */
    public void tick() {
        // The pre-increment puts the first background check on tick 72000, then 144000 and so on;
        // none runs on the first tick.
        if (++tickCounter % RECHECK_TICKS != 0) return;
        // Skips this due tick entirely if the previous background check has not finished yet.
        if (!checking.compareAndSet(false, true)) return;
        // orTimeout makes a hung request fail after the timeout, so the callback still runs and
        // the flag is cleared.
        request().orTimeout(TIMEOUT.toSeconds(), TimeUnit.SECONDS).whenComplete((response, ex) -> {
            if (ex != null) {
                LOGGER.error("[CArena] License re-check failed: {}", ex.toString());
            } else if (!accepted(response)) {
                LOGGER.error("[CArena] License re-check: the web API refused this license key.");
            }
            checking.set(false);
        });
    }

    /**
     * URI.create throws on a malformed URL; wrapping that in a failed future lets both callers
     * handle it like a network failure.
     */
    private CompletableFuture<HttpResponse<String>> request() {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + VALIDATE_PATH))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(Map.of("key", key))))
                    .build();
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private boolean accepted(HttpResponse<String> response) {
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            LOGGER.error("[CArena] License refused by the web API: HTTP {}", status);
            return false;
        }
        try {
            // A body that is not a JSON object, or not JSON at all, throws here and is refused in
            // the catch.
            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonElement valid = body.get("valid");
            // Only a JSON boolean true passes: "valid":"true" or "valid":1 is refused.
            if (valid == null || !valid.isJsonPrimitive() || !valid.getAsJsonPrimitive().isBoolean() || !valid.getAsBoolean()) {
                LOGGER.error("[CArena] License refused by the web API: {}", response.body());
                return false;
            }
            JsonElement owner = body.get("owner");
            // A numeric owner is kept as its text; an object, array or absent owner leaves the
            // previous name in place.
            if (owner != null && owner.isJsonPrimitive()) ownerName = owner.getAsString();
            return true;
        } catch (Exception e) {
            LOGGER.error("[CArena] License check: unreadable answer from the web API: {}", e.getMessage());
            return false;
        }
    }
}
