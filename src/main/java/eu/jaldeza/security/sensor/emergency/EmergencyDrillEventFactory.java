package eu.jaldeza.security.sensor.emergency;

import org.json.JSONObject;

/** The emergency event of a drill ordered by Valve (EMERGENCY_DRILL): the same event, marked as a test. */
public final class EmergencyDrillEventFactory {
    private EmergencyDrillEventFactory() {}

    public static JSONObject build(String sensorId, String sensorName, String propertyId, long nowMs) {
        // The drill command carries no armed state, so armed stays false.
        return EmergencyEventFactory.build(sensorId, sensorName, propertyId, "valve_drill", sensorName, false, true, nowMs);
    }
}
