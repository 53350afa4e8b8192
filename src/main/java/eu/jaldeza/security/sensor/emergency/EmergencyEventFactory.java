package eu.jaldeza.security.sensor.emergency;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the emergency alert that the hold button (or a drill) sends to Valve as a security event. */
public final class EmergencyEventFactory {

    public JSONObject buildEvent(String sensorId, String sensorName, String propertyId, String source,
            String sourceLabel, boolean armed, boolean test) {
        return build(sensorId, sensorName, propertyId, source, sourceLabel, armed, test,
                System.currentTimeMillis());
    }

    static JSONObject build(String sensorId, String sensorName, String propertyId, String source,
            String sourceLabel, boolean armed, boolean test, long nowMs) {
        try {
            JSONObject evidence = new JSONObject().put("image_available", false).put("audio_clip_available", false)
                    .put("event_duration_ms", 0).put("detector_version", "emergency-button");
            return new JSONObject()
                    .put("event_type", "security_event")
                    // Test events carry the same "test-" prefix as the manual test alarm.
                    .put("event_id", (test ? "test-" : "") + "emergency-" + UUID.randomUUID())
                    .put("sensor_id", sensorId)
                    .put("sensor_name", sensorName)
                    .put("property_id", propertyId)
                    .put("event_class", "emergency")
                    .put("confidence", 1.0)
                    .put("source", source)
                    .put("source_label", sourceLabel)
                    .put("armed", armed)
                    .put("test", test)
                    .put("first_seen_ms", nowMs).put("last_seen_ms", nowMs)
                    .put("summary", (test ? "Emergency drill on Andur \u00b7 " : "Emergency on Andur \u00b7 ") + sourceLabel)
                    .put("evidence", evidence);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
