package eu.jaldeza.security.sensor.emergency;

/**
 * Turns touch and proximity events into a timed hold that calls onFire once it has lasted
 * HOLD_DURATION_MS, measured by the caller's onTick clock. Touch calls start and stop the hold; a
 * covered proximity sensor pauses it, and uncovering restarts it from zero. The listener gets
 * every tick and the cancel. The time of the last fire is taken from the wall clock, and
 * isDebounced uses it.
 */
public final class HoldToTrigger {
    public static final long HOLD_DURATION_MS = 1000;
    /**
     * Length of the window after a fire in which isDebounced reports true.
     */
    public static final long DEBOUNCE_MS = 5000;
    public static final long[] HAPTIC_TICK_MS = {0, 330, 660, 1000};

    public interface Listener {
        void onTick(long heldMs);
        void onFire();
        void onCancel();
    }

    private final Listener listener;
    private long startTime;
    private boolean holding;
    private boolean fired;
    private boolean cancelled;
    private long lastFireTime;
    /**
     * True while the proximity sensor reports near; touch-downs are ignored and ticks never fire.
     */
    private boolean proximityNear;
    /**
     * Remembers that a hold was paused by proximity, so onProximityFar can resume it.
     */
    private boolean wasHoldingBeforeNear;

    public HoldToTrigger(Listener listener) {
        this.listener = listener;
    }

    public void onTouchDown() {
        if (proximityNear || holding) return;
        holding = true;
        // The hold is timed from its first tick, in the clock the caller's ticks use.
        startTime = -1;
        fired = false;
        cancelled = false;
    }

    /**
     * Ends the hold quietly: unlike onSlideOff, it makes no listener call.
     */
    public void onTouchUp() {
        if (!holding) return;
        holding = false;
    }

    public void onSlideOff() {
        holding = false;
        cancelled = true;
        listener.onCancel();
    }

    /**
     * Pauses without cancelling; the elapsed time is not kept.
     */
    public void onProximityNear() {
        proximityNear = true;
        if (holding) {
            holding = false;
            wasHoldingBeforeNear = true;
        }
    }

    public void onProximityFar() {
        proximityNear = false;
        if (wasHoldingBeforeNear) {
            holding = true;
            // The resumed hold is timed again from its next tick, so covering the sensor at 900 ms
            // means a full 1000 ms hold afterwards.
            startTime = -1;
            wasHoldingBeforeNear = false;
            fired = false;
            cancelled = false;
        }
    }

    public void onTick(long nowMs) {
        if (holding && startTime < 0) startTime = nowMs;
        // onTick forwards every tick to the listener as the time held, 0 when no hold is in progress.
        listener.onTick(holding ? nowMs - startTime : 0);
        if (!holding || proximityNear || fired || cancelled) return;
        // Example: the first tick at 5000 sets startTime; the tick at 6000 gives 1000 >= 1000 and
        // fires once, and fired blocks any repeat.
        if (nowMs - startTime >= HOLD_DURATION_MS) {
            holding = false;
            fired = true;
            lastFireTime = System.currentTimeMillis();
            listener.onFire();
        }
    }

    public boolean isHolding() {
        return holding;
    }

    public boolean isDebounced() {
        // Zero means no fire has happened yet, so the result stays false until the first onFire.
        return lastFireTime != 0 && System.currentTimeMillis() - lastFireTime < DEBOUNCE_MS;
    }
}
