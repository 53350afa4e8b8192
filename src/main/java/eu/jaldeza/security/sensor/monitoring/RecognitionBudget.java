package eu.jaldeza.security.sensor.monitoring;

/** Spaces recognition runs by the mode's interval and the duration of the last run. */
public final class RecognitionBudget {
    private long nextStartMs;

    /** @return true when a new recognition may start. */
    public boolean due(long now, ThermalPolicy.Mode mode, boolean allowed) {
        return allowed && mode != ThermalPolicy.Mode.COOLING && now >= nextStartMs;
    }

    /**
     * Schedules the next start no earlier than the mode's interval after this start and at least
     * one and a half times this run's duration (minimum 250 ms) after its completion.
     */
    public void finished(long startedMs, long completedMs, ThermalPolicy.Mode mode) {
        // A negative duration from out-of-order timestamps counts as zero.
        long work = Math.max(0L, completedMs - startedMs);
        // Example: a 400 ms run reserves 600 ms, and a 100 ms run still reserves 250 ms.
        long reserve = Math.max(250L, (work * 3L) / 2L);
        // For example, in NORMAL a run from 0 to 400 ms sets the next start to max(500, 1000),
        // which is 1000 ms.
        nextStartMs = Math.max(startedMs + mode.recognitionIntervalMs, completedMs + reserve);
    }
}
