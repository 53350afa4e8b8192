/*
 * Reduces a snapshot of sensor health to one level, title and detail line for display. evaluate
 * runs its checks in a fixed priority order and returns at the first one that fails, so only the
 * most urgent problem is shown.
 */
package eu.jaldeza.security.sensor;

public final class ProtectionStatus {
    /**
     * Ages in milliseconds: server contact older than 45 s counts as lost, and a service status
     * report older than 90 s counts as stale.
     */
    public static final long SERVER_STALE_MS = 45_000L;
    public static final long STATUS_STALE_MS = 90_000L;

    private ProtectionStatus() {
    }

    public enum Level {ON, DEGRADED, OFF}

    /**
     * Ages count milliseconds since the last report; a negative age means none has arrived yet.
     */
    public record Inputs(
            boolean armed,
            boolean serviceArmed,
            boolean soundReady,
            boolean motionEnabled,
            boolean cameraReady,
            long statusAgeMs,
            long serverAgeMs,
            boolean learning,
            boolean thermalLimited,
            boolean liveStreaming,
            boolean permissionsMissing
    ) {
    }

    public record Result(Level level, String title, String detail) {
    }

    /**
     * Learning keeps the level ON and changes only the detail, and only once every DEGRADED check
     * has passed. With armed true, status age 10000 and server age 50000, the result is "No
     * connection to Valve" even while learning.
     */
    public static Result evaluate(Inputs inputs) {
        if (!inputs.armed()) {
            return new Result(Level.OFF, "Protection off", "No movement or sound alerts are sent");
        }
        if (inputs.liveStreaming()) {
            return new Result(Level.DEGRADED, "Live view active", "Detection pauses while the camera is in use");
        }
        if (inputs.permissionsMissing()) {
            return new Result(Level.DEGRADED, "Needs attention", "Camera or microphone permission is missing");
        }
        if (!inputs.serviceArmed() || inputs.statusAgeMs() < 0 || inputs.statusAgeMs() > STATUS_STALE_MS) {
            // Service not armed, or its last status report is missing or stale.
            return new Result(Level.DEGRADED, "Needs attention", "Monitoring is not running · restarting");
        }
        if (!inputs.soundReady()) {
            return new Result(Level.DEGRADED, "Needs attention", "Microphone is not ready");
        }
        if (inputs.motionEnabled() && !inputs.cameraReady()) {
            return new Result(Level.DEGRADED, "Needs attention", "Camera is not ready");
        }
        if (inputs.serverAgeMs() < 0) {
            return new Result(Level.DEGRADED, "Connecting to Valve…", "Alerts are saved and sent when connected");
        }
        if (inputs.serverAgeMs() > SERVER_STALE_MS) {
            return new Result(Level.DEGRADED, "No connection to Valve", "Alerts are saved and sent when connected");
        }
        if (inputs.thermalLimited()) {
            return new Result(Level.DEGRADED, "Needs attention", "Phone hot · detection rate reduced");
        }
        if (inputs.learning()) {
            return new Result(Level.ON, "Protection on", "Learning what is normal here");
        }
        return new Result(Level.ON, "Protection on", "Watching and connected to Valve");
    }
}
