/*
 * Tracks whether the alarm is active, sounding or flash-muted, and deduplicates event ids in an
 * insertion-ordered map.
 */
package eu.jaldeza.security.live;

import java.util.LinkedHashMap;
import java.util.Map;

/** Tracks the current alarm's state and ignores repeated signals for an already seen event id. */
final class AlarmPlayback {
    private final Map<String, Boolean> seen = new LinkedHashMap<String, Boolean>() {
        // Drops the oldest id once more than 64 ids are stored, so an id can fire again after 64
        // newer ones.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 64;
        }
    };
    private boolean active;
    private boolean sounding;
    private boolean flashingMuted;

    boolean start(String eventId, boolean hasSound) {
        // stop does not clear seen, so a stopped event id cannot restart the alarm. sounding is
        // reset on each start, while flashingMuted carries over.
        if (seen.putIfAbsent(eventId, true) != null) return false;
        active = true;
        sounding = hasSound;
        return true;
    }

    boolean active() { return active; }
    boolean sounding() { return active && sounding; }
    boolean flashing() { return active && !flashingMuted; }
    void muteFlashing(boolean muted) { flashingMuted = muted; }
    void muteSound() { sounding = false; }
    void stop() { active = false; }
}
