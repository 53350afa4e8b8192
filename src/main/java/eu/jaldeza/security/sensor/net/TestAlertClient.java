/*
 * Builds a synthetic security event that carries full confidence, no evidence and a fresh random
 * event id. It adds location through AlertLocation and posts the event on a single background
 * executor. TestAlertResult turns the status code and body into an outcome and a message. The
 * callback reports success only for DELIVERED, which also triggers the alarm feedback signal.
 */
package eu.jaldeza.security.sensor.net;

import android.content.Context;

import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;

import java.util.Locale;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONObject;

/** Sends a manual test alarm through the backend to check that notifications arrive. */
public final class TestAlertClient {
    public interface Callback { void complete(boolean ok, String message); }
    private final ValveHttp http;
    private final SensorConfigStore store;
    private final Context context;
    private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Only the application context is kept for later use on the executor thread.
     */
    public TestAlertClient(Context context) { this.context = context.getApplicationContext(); store = new SensorConfigStore(context); http = new ValveHttp(context); }
    public void sendTestAlarm(Callback callback) {
        io.execute(() -> {
            try {
                SensorConfig c = store.load();
                // Unpaired configurations fail before any request is built.
                if (!c.isPaired()) throw new IllegalStateException("Pair Andur with Valve first");
                long now = System.currentTimeMillis();
                // All evidence flags are false and the duration is zero, since nothing was
                // captured.
                JSONObject evidence = new JSONObject().put("image_available", false).put("audio_clip_available", false).put("event_duration_ms", 0).put("detector_version", "manual-test");
                JSONObject body = new JSONObject()
                        .put("event_type", "security_event")
                        .put("event_id", "test-" + UUID.randomUUID())
                        .put("sensor_id", c.sensorId())
                        .put("sensor_name", c.sensorName())
                        .put("property_id", c.propertyId())
                        .put("event_class", "alarm_sound")
                        .put("confidence", 1.0)
                        .put("sound_level_relative", 0.0)
                        .put("environment_mode", c.environmentMode().name().toLowerCase(Locale.ROOT))
                        .put("first_seen_ms", now).put("last_seen_ms", now)
                        .put("summary", "Manual test alarm from Andur")
                        .put("evidence", evidence);
                eu.jaldeza.security.sensor.location.AlertLocation.attach(context, body);
                try (Response r = http.post("/v2/valve/events", body.toString())) {
                    // The body is read once into text and reused, because an OkHttp response body
                    // can be consumed only once.
                    String text = r.body() == null ? "{}" : r.body().string();
                    TestAlertResult.Outcome outcome = TestAlertResult.classify(r.code(), text);
                    String reason = null;
                    try {
                        // A non-JSON body leaves reason null, and the server message is only shown
                        // for FAILED outcomes.
                        reason = new JSONObject(text).optString("message", null);
                    } catch (Exception ignored) { }
                    if (outcome == TestAlertResult.Outcome.DELIVERED) {
                        eu.jaldeza.security.live.AlarmFeedback.signal(body.getString("event_id"), null);
                    }
                    callback.complete(outcome == TestAlertResult.Outcome.DELIVERED, TestAlertResult.message(outcome, reason));
                }
            } catch (Exception e) {
                // Any thrown error, including a missing pairing, ends as a failed callback with a
                // fallback text when the message is blank.
                callback.complete(false, e.getMessage() == null || e.getMessage().isBlank() ? "Test alarm failed" : e.getMessage());
            }
        });
    }
}
