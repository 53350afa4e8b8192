/*
 * classify reads the ok, suppressed and reason fields from the JSON body, and message turns the
 * outcome into user-facing text.
 */
package eu.jaldeza.security.sensor.net;

import org.json.JSONException;
import org.json.JSONObject;

/** Maps the backend's response to a test alarm into a delivery outcome. */
public final class TestAlertResult {
    private TestAlertResult() {}

    public enum Outcome { DELIVERED, NOT_DELIVERED_PAUSED, NOT_DELIVERED_COOLDOWN, FAILED }

    public static Outcome classify(int httpCode, String responseBody) {
        boolean ok = false;
        boolean suppressed = false;
        String reason = null;
        // A null, blank or non-JSON body keeps all defaults, which always leads to FAILED.
        if (responseBody != null && !responseBody.isBlank()) {
            try {
                JSONObject body = new JSONObject(responseBody);
                ok = body.optBoolean("ok", false);
                suppressed = body.optBoolean("suppressed", false);
                reason = body.optString("reason", null);
            } catch (JSONException ignored) { }
        }
        // 409 counts as accepted alongside 2xx, but ok must still be true and suppressed false.
        boolean accepted = (httpCode >= 200 && httpCode <= 299) || httpCode == 409;
        if (accepted && ok && !suppressed) return Outcome.DELIVERED;
        // Reasons are checked only when not delivered: a 200 reply with ok true, suppressed true
        // and reason monitoring_paused gives NOT_DELIVERED_PAUSED. A 500 reply with
        // similar_event_cooldown gives NOT_DELIVERED_COOLDOWN.
        if ("monitoring_paused".equals(reason)) return Outcome.NOT_DELIVERED_PAUSED;
        if ("similar_event_cooldown".equals(reason)) return Outcome.NOT_DELIVERED_COOLDOWN;
        return Outcome.FAILED;
    }

    public static String message(Outcome outcome, String serverMessage) {
        return switch (outcome) {
            case DELIVERED -> "Test alarm delivered through alarmhub.example";
            case NOT_DELIVERED_PAUSED -> "Test alarm not sent: Andur is not on watch, so owners were not notified.";
            case NOT_DELIVERED_COOLDOWN -> "Test alarm not sent: a similar alert was sent moments ago.";
            // Only FAILED uses the server's text, falling back when it is missing or blank.
            case FAILED -> serverMessage == null || serverMessage.isBlank()
                ? "Test alarm failed"
                : serverMessage;
        };
    }
}
