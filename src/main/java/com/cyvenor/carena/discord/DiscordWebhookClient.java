/*
 * Builds Discord webhook embed payloads for duel results, promotions and free-form announcements,
 * and posts them as JSON. Each public send method puts an embed into nested maps, wraps it in an
 * "embeds" list and passes it to sendWebhookPayload. That method serializes the payload with Gson
 * and posts it asynchronously to the URL given at construction. Exceptions thrown while building
 * are caught and logged inside each sender, so callers never see them. HTTP failures are logged
 * later, when the response arrives. Constructing a client also records it as the shared instance
 * that getInstance returns.
 */
package com.cyvenor.carena.discord;

import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.ranking.EloResult;
import com.cyvenor.carena.ranking.PlayerRecord;
import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscordWebhookClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    /**
     * One HttpClient and one Gson are created at class load and shared by every client for every
     * post.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private static final Gson GSON = new Gson();
    private final String webhookUrl;

    /**
     * Each constructor call overwrites this, so the most recently built client wins; it is null
     * until one is built.
     */
    private static DiscordWebhookClient instance;

    public DiscordWebhookClient(String webhookUrl) {
        this.webhookUrl = webhookUrl;
        instance = this;
    }

    public static DiscordWebhookClient getInstance() {
        return instance;
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    /**
     * Builds the duel result embed: six inline fields always, plus four Elo and division fields
     * when eloResult is non-null. A null winner or loser name shows the localized draw label
     * instead. reason is both a field value and the key for the embed colour, so a null reason
     * throws in getColorForReason; the catch below logs it and nothing is sent.
     */
    public void sendResult(String winnerName, String loserName, UUID winnerUuid,
                           String arenaName, long durationMs, String duelType, String reason,
                           EloResult eloResult) {
        try {
            Map<String, Object> embed = new HashMap<>();
            embed.put("title", CarenaLang.get("carena.discord.webhook.duel_title"));
            embed.put("color", getColorForReason(reason));
            embed.put("timestamp", Instant.now().toString());

            // The avatar thumbnail URL needs the UUID as 32 hex digits without dashes; with no
            // winner UUID the embed has no thumbnail.
            if (winnerUuid != null) {
                Map<String, String> thumbnail = new HashMap<>();
                String uuidNoDashes = winnerUuid.toString().replace("-", "");
                thumbnail.put("url", "https://mc-heads.net/avatar/" + uuidNoDashes + "/100");
                embed.put("thumbnail", thumbnail);
            }

            List<Map<String, Object>> fields = new ArrayList<>();
            fields.add(makeField(CarenaLang.get("carena.discord.webhook.winner"),
                    winnerName != null ? winnerName : CarenaLang.get("carena.discord.webhook.draw"), true));
            fields.add(makeField(CarenaLang.get("carena.discord.webhook.loser"),
                    loserName != null ? loserName : CarenaLang.get("carena.discord.webhook.draw"), true));
            fields.add(makeField(CarenaLang.get("carena.discord.webhook.arena"), arenaName, true));
            fields.add(makeField(CarenaLang.get("carena.discord.webhook.duration"), formatDuration(durationMs), true));
            fields.add(makeField(CarenaLang.get("carena.discord.webhook.type"), duelType, true));
            fields.add(makeField(CarenaLang.get("carena.discord.webhook.result"), reason, true));

            if (eloResult != null) {
                // The winner's delta gets a literal plus sign, while the loser's is printed as-is,
                // so its sign comes from the value. Example: Elo 1216 with delta 16 gives "1216
                // (+16)", and 984 with delta -16 gives "984 (-16)".
                String winnerEloStr = eloResult.getWinnerRecord().getElo() + " (+" + eloResult.getWinnerDelta() + ")";
                String loserEloStr = eloResult.getLoserRecord().getElo() + " (" + eloResult.getLoserDelta() + ")";
                fields.add(makeField(CarenaLang.get("carena.discord.webhook.winner_elo"), winnerEloStr, true));
                fields.add(makeField(CarenaLang.get("carena.discord.webhook.loser_elo"), loserEloStr, true));

                // The default division text is the badge followed by the display name; the
                // placement checks below may replace it.
                String winnerDiv = eloResult.getWinnerDivision().badge + " " + eloResult.getWinnerDivision().displayName;
                String loserDiv = eloResult.getLoserDivision().badge + " " + eloResult.getLoserDivision().displayName;

                // Players still in placement matches show their progress instead of a division
                if (!eloResult.getWinnerRecord().isPlacementComplete()) {
                    // The record's played count is the first format argument and the required count
                    // the second.
                    winnerDiv = CarenaLang.get("carena.discord.placement_status",
                            eloResult.getWinnerRecord().getPlacementMatchesPlayed(), PlayerRecord.PLACEMENT_MATCHES_REQUIRED);
                }
                if (!eloResult.getLoserRecord().isPlacementComplete()) {
                    loserDiv = CarenaLang.get("carena.discord.placement_status",
                            eloResult.getLoserRecord().getPlacementMatchesPlayed(), PlayerRecord.PLACEMENT_MATCHES_REQUIRED);
                }

                fields.add(makeField(CarenaLang.get("carena.discord.webhook.winner_div"), winnerDiv, true));
                fields.add(makeField(CarenaLang.get("carena.discord.webhook.loser_div"), loserDiv, true));
            }

            embed.put("fields", fields);

            Map<String, String> footer = new HashMap<>();
            footer.put("text", "CobblemonArena");
            embed.put("footer", footer);

            Map<String, Object> payload = new HashMap<>();
            List<Map<String, Object>> embeds = new ArrayList<>();
            embeds.add(embed);
            payload.put("embeds", embeds);

            sendWebhookPayload(payload);
        } catch (Exception e) {
            LOGGER.warn("[CArena] Discord webhook send error: {}", e.getMessage());
        }
    }

    public void sendPromotion(String playerName, String divisionName) {
        try {
            Map<String, Object> embed = new HashMap<>();
            embed.put("title", CarenaLang.get("carena.discord.webhook.promotion_title"));
            embed.put("description", CarenaLang.get("carena.discord.webhook.promotion_desc", playerName, divisionName));
            // Promotions use this fixed colour and do not go through getColorForReason.
            embed.put("color", 0xFFD700);
            embed.put("timestamp", Instant.now().toString());

            Map<String, String> footer = new HashMap<>();
            footer.put("text", "CobblemonArena");
            embed.put("footer", footer);

            Map<String, Object> payload = new HashMap<>();
            List<Map<String, Object>> embeds = new ArrayList<>();
            embeds.add(embed);
            payload.put("embeds", embeds);

            sendWebhookPayload(payload);
        } catch (Exception e) {
            LOGGER.warn("[CArena] Discord promotion webhook error: {}", e.getMessage());
        }
    }

    /**
     * Sends one generic embed. A null description omits the key, and a null footer falls back to
     * the default footer text.
     */
    public void sendEmbed(String title, String description, int color, String footerText) {
        try {
            Map<String, Object> embed = new HashMap<>();
            embed.put("title", title);
            if (description != null) embed.put("description", description);
            embed.put("color", color);
            embed.put("timestamp", Instant.now().toString());

            Map<String, String> footer = new HashMap<>();
            footer.put("text", footerText != null ? footerText : "CobblemonArena");
            embed.put("footer", footer);

            Map<String, Object> payload = new HashMap<>();
            // List.of gives an immutable one-element list, which Gson serializes the same way as
            // the ArrayList used by the other senders.
            payload.put("embeds", List.of(embed));

            sendWebhookPayload(payload);
        } catch (Exception e) {
            LOGGER.warn("[CArena] Discord webhook error: {}", e.getMessage());
        }
    }

    /**
     * Works like sendEmbed but adds caller-built fields, such as those made with makeField. A null
     * or empty list omits the fields key instead of sending an empty array.
     */
    public void sendEmbedWithFields(String title, String description, int color,
                                    List<Map<String, Object>> fields, String footerText) {
        try {
            Map<String, Object> embed = new HashMap<>();
            embed.put("title", title);
            if (description != null) embed.put("description", description);
            embed.put("color", color);
            embed.put("timestamp", Instant.now().toString());
            if (fields != null && !fields.isEmpty()) embed.put("fields", fields);

            Map<String, String> footer = new HashMap<>();
            footer.put("text", footerText != null ? footerText : "CobblemonArena");
            embed.put("footer", footer);

            Map<String, Object> payload = new HashMap<>();
            payload.put("embeds", List.of(embed));

            sendWebhookPayload(payload);
        } catch (Exception e) {
            LOGGER.warn("[CArena] Discord webhook error: {}", e.getMessage());
        }
    }

    /**
     * Serializes and posts without waiting: sendAsync returns at once, and the callbacks run when
     * the response or failure arrives.
     */
    private void sendWebhookPayload(Map<String, Object> payload) {
        String json = GSON.toJson(payload);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        // Fire-and-forget; failures are only logged
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    int status = response.statusCode();
                    // HTTP 429 is logged on its own, without the body. Other 4xx and 5xx statuses
                    // log the response body, and lower statuses log nothing.
                    if (status == 429) {
                        LOGGER.warn("[CArena] Discord webhook rate limited (HTTP 429)");
                    } else if (status >= 400) {
                        LOGGER.warn("[CArena] Discord webhook error: HTTP {} - {}", status, response.body());
                    }
                })
                .exceptionally(ex -> {
                    // Network or client failures end here. Returning null completes the chain
                    // normally, so nothing propagates.
                    LOGGER.warn("[CArena] Discord webhook failed: {}", ex.getMessage());
                    return null;
                });
    }

    /**
     * Public so that callers of sendEmbedWithFields can build fields in the same name, value and
     * inline shape this class uses.
     */
    public static Map<String, Object> makeField(String name, String value, boolean inline) {
        Map<String, Object> field = new HashMap<>();
        field.put("name", name);
        field.put("value", value);
        field.put("inline", inline);
        return field;
    }

    /**
     * Truncates to whole seconds, then splits into minutes and seconds: 125400 ms gives 125 s,
     * which prints "2m 5s". Minutes are not capped, so one hour prints "60m 0s".
     */
    private static String formatDuration(long ms) {
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return minutes + "m " + seconds + "s";
    }

    /**
     * The cases match the DuelResult.Reason constant names, and DISCONNECT and FLEE share one
     * colour. Any other non-null string gets the default colour.
     */
    private static int getColorForReason(String reason) {
        return switch (reason) {
            case "VICTORY" -> 0x57F287;
            case "TIMEOUT" -> 0xFEE75C;
            case "DISCONNECT", "FLEE" -> 0xED4245;
            case "DRAW" -> 0x95A5A6;
            default -> 0x5865F2;
        };
    }
}
