package eu.jaldeza.security.sensor.config;

public final class MonitoringStartPolicy {
    private MonitoringStartPolicy() {}

    public static boolean shouldMonitor(boolean armed, boolean explicitlyPaused,
            boolean setupComplete, boolean strictArmGate) {
        if (strictArmGate && !armed) return false;
        return !explicitlyPaused && (armed || setupComplete);
    }
}
