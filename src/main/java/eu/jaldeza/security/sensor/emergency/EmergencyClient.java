package eu.jaldeza.security.sensor.emergency;

import android.content.Context;

import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.sensor.net.TestAlertResult;
import eu.jaldeza.security.sensor.net.ValveHttp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends an emergency alert to Valve and keeps retrying until it is delivered ("Andur keeps retrying"),
 * and cancels a sent alert. Both go to /v2/valve/events; the cancellation is an event that names the
 * cancelled one.
 */
public final class EmergencyClient {
    public interface Callback { void complete(boolean sent, String body); }
    static final long RETRY_INTERVAL_MS = 5_000L;
    private final SensorConfigStore store;
    private final EmergencyStateStore state;
    private final ValveHttp http;
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    /** The event still being retried; a newer send or its cancel replaces it, which ends its retries. */
    private volatile String pendingEventId;

    public EmergencyClient(Context context) {
        Context app = context.getApplicationContext();
        store = new SensorConfigStore(app);
        state = new EmergencyStateStore(app);
        http = new ValveHttp(app);
    }

    /** Reports the first attempt's result, and later the delivery if a retry gets it through. */
    public void sendEmergency(String eventId, JSONObject event, Callback callback) {
        pendingEventId = eventId;
        io.execute(() -> attempt(eventId, event, callback, true));
    }

    private void attempt(String eventId, JSONObject event, Callback callback, boolean first) {
        if (!eventId.equals(pendingEventId)) return;
        boolean sent = false;
        String body;
        try (Response r = http.post("/v2/valve/events", event.toString())) {
            body = r.body() == null ? "{}" : r.body().string();
            sent = TestAlertResult.classify(r.code(), body) == TestAlertResult.Outcome.DELIVERED;
        } catch (Exception e) {
            body = String.valueOf(e.getMessage());
        }
        if (sent) {
            // MonitoringService accepts the owners' EMERGENCY_STATE commands only for this event id.
            state.setLastEventId(eventId);
            state.setActive(true);
            state.setCancelled(false);
        } else if (eventId.equals(pendingEventId)) {
            io.schedule(() -> attempt(eventId, event, callback, false), RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        if (first || sent) callback.complete(sent, body);
    }

    public void cancel(String eventId, Callback callback) {
        if (eventId.equals(pendingEventId)) pendingEventId = null;
        io.execute(() -> {
            try {
                SensorConfig c = store.load();
                long now = System.currentTimeMillis();
                JSONObject body = new JSONObject()
                        .put("event_type", "security_event")
                        .put("event_id", "cancel-" + eventId)
                        .put("sensor_id", c.sensorId())
                        .put("sensor_name", c.sensorName())
                        .put("property_id", c.propertyId())
                        .put("event_class", "emergency_cancelled")
                        .put("cancelled_event_id", eventId)
                        .put("first_seen_ms", now).put("last_seen_ms", now)
                        .put("summary", "Emergency cancelled on Andur \u00b7 " + (c.sensorName().isBlank() ? "Andur" : c.sensorName()));
                try (Response r = http.post("/v2/valve/events", body.toString())) {
                    String text = r.body() == null ? "{}" : r.body().string();
                    boolean sent = TestAlertResult.classify(r.code(), text) == TestAlertResult.Outcome.DELIVERED;
                    if (sent) {
                        state.setCancelled(true);
                        state.setActive(false);
                    }
                    callback.complete(sent, text);
                }
            } catch (Exception e) {
                callback.complete(false, String.valueOf(e.getMessage()));
            }
        });
    }
}
