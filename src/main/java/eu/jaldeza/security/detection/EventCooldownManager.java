/*
 * Lets through at most one alert per cooldown window, shared by every event class.
 */
package eu.jaldeza.security.detection;

public final class EventCooldownManager {
    private final long defaultCooldownMs;
    /**
     * Half of Long.MIN_VALUE lets nowMs minus this value avoid overflow, so the first call always
     * passes.
     */
    private long lastSoundAlertMs = Long.MIN_VALUE / 2;

    public EventCooldownManager(long defaultCooldownMs) {
        this.defaultCooldownMs = Math.max(1000, defaultCooldownMs);
    }

    public boolean allow(EventClass type, long nowMs) {
        // Noise is always refused and does not restart the window.
        if (type == EventClass.ENVIRONMENTAL_NOISE) return false;
        if (nowMs - lastSoundAlertMs < defaultCooldownMs) return false;
        lastSoundAlertMs = nowMs;
        return true;
    }
}
