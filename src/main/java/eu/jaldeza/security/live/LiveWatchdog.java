package eu.jaldeza.security.live;

/**
 * Decides when a live session should stop: 45 seconds after start while no owner
 * is attached, or 60 seconds after the last owner signal.
 */
public final class LiveWatchdog {
    private final long startedAt;
    private volatile long lastOwnerSignal;

    public LiveWatchdog(long nowMs) {
        startedAt = nowMs;
        lastOwnerSignal = nowMs;
    }

    public void ownerSignal(long nowMs) {
        lastOwnerSignal = nowMs;
    }

    public boolean shouldStop(long nowMs, boolean ownerAttached) {
        // The 60-second owner timeout applies even while an owner is attached; signals reset only
        // that timer.
        return (!ownerAttached && nowMs - startedAt >= 45_000L)
                || nowMs - lastOwnerSignal >= 60_000L;
    }
}
