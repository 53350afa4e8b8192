/*
 * Maps temperature, platform thermal status and thermal headroom to one of four work modes, each
 * fixing frame and recognition spacing. update takes a target from the worst signal but steps down
 * slowly: COOLING exits only to WARM after 90 seconds of calm readings, while HOT and WARM hold as
 * long as temperature stays above 41 and 38 degrees.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.os.PowerManager;

/** Picks a work mode from temperature, system thermal status and headroom, with hysteresis when cooling down. */
public final class ThermalPolicy {
    public enum Mode {
        NORMAL(125L, 500L),
        WARM(250L, 1_000L),
        HOT(500L, 2_000L),
        /**
         * COOLING's recognition spacing is the largest value a long can hold.
         */
        COOLING(1_000L, Long.MAX_VALUE);

        public final long frameIntervalMs;
        public final long recognitionIntervalMs;

        Mode(long frameIntervalMs, long recognitionIntervalMs) {
            this.frameIntervalMs = frameIntervalMs;
            this.recognitionIntervalMs = recognitionIntervalMs;
        }
    }

    private Mode mode = Mode.NORMAL;
    private long coolSince = -1L;

    public synchronized Mode update(double temperatureC, int system, double thermalHeadroom, long now) {
        boolean thermalValid = Double.isFinite(temperatureC) && temperatureC > 0.0 && temperatureC < 100.0;
        // Headroom of 1.0 or more counts as at least SEVERE; for example 0.9 lifts the status to
        // at least LIGHT, giving WARM.
        if (Double.isFinite(thermalHeadroom)) {
            if (thermalHeadroom >= 1.0) system = Math.max(system, PowerManager.THERMAL_STATUS_SEVERE);
            else if (thermalHeadroom >= 0.95) system = Math.max(system, PowerManager.THERMAL_STATUS_MODERATE);
            else if (thermalHeadroom >= 0.85) system = Math.max(system, PowerManager.THERMAL_STATUS_LIGHT);
        }
        Mode target = system >= PowerManager.THERMAL_STATUS_SEVERE || (thermalValid && temperatureC >= 46.0) ? Mode.COOLING
            : system >= PowerManager.THERMAL_STATUS_MODERATE || (thermalValid && temperatureC >= 43.0) ? Mode.HOT
            : system >= PowerManager.THERMAL_STATUS_LIGHT || (thermalValid && temperatureC >= 40.0) ? Mode.WARM
            : !thermalValid && system < 0 ? Mode.WARM : Mode.NORMAL;
        if (this.mode == Mode.COOLING) {
            // Any hot, unknown or elevated reading restarts the 90-second calm period.
            if (!thermalValid || temperatureC > 41.0 || system > PowerManager.THERMAL_STATUS_LIGHT) coolSince = -1L;
            else if (coolSince < 0L) coolSince = now;
            if (coolSince >= 0L && now - coolSince >= 90_000L) {
                mode = Mode.WARM;
                coolSince = -1L;
            }
            return mode;
        }
        // Example: at 44 degrees the mode is HOT; at 42 the target is WARM, but the mode stays HOT
        // until the temperature reaches 41 or below.
        if (mode == Mode.HOT && target.ordinal() < mode.ordinal() && thermalValid && temperatureC > 41.0) {
            return mode;
        }
        if (mode == Mode.WARM && target == Mode.NORMAL && thermalValid && temperatureC > 38.0) {
            return mode;
        }
        return mode = target;
    }

    public synchronized Mode mode() { return mode; }

    public synchronized boolean allowsMonitoring(boolean deviceWorkload) {
        return deviceWorkload && mode != Mode.COOLING;
    }
}
