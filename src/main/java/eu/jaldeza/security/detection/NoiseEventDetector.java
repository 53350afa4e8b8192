/*
 * Evaluates one frame of audio features at a time against a learned baseline of the location, a
 * wind filter and an environmental-noise filter, and decides whether to report an event. While the
 * baseline is still calibrating, every frame is fed to it and reported as quiet. After that, a
 * frame counts as suspicious if it looks like voice or is anomalous enough, is louder than the
 * learned mean and clears an audible floor, unless wind or environmental noise explains it. A
 * counter of suspicious frames and a 15-second list of impact times carry over between calls, so
 * calls are synchronized. An event is reported once the counter reaches the frames required for
 * the class and the cooldown allows it.
 */
package eu.jaldeza.security.detection;

import java.util.ArrayDeque;

/** Correlates classification, persistence, wind and context to reduce false positives. */
public final class NoiseEventDetector {
    private final EnvironmentalBaseline baseline;
    private final WindNoiseFilter windFilter;
    private final EnvironmentalNoiseFilter environmentalNoiseFilter;
    private final EventCooldownManager cooldown;
    /**
     * Capture times of suspicious IMPACT or SHARP_SOUND frames, trimmed to those within 15 s of
     * the newest one.
     */
    private final ArrayDeque<Long> impactTimes = new ArrayDeque<>();
    /**
     * Decreases by one on each quiet frame instead of resetting, so a brief dip does not lose all
     * progress. It is reset to zero during calibration and after each reported event.
     */
    private int suspiciousFrames;
    public NoiseEventDetector(int baselineWindow, long cooldownMs) {
        baseline = new EnvironmentalBaseline(baselineWindow);
        windFilter = new WindNoiseFilter();
        environmentalNoiseFilter = new EnvironmentalNoiseFilter();
        cooldown = new EventCooldownManager(cooldownMs);
    }
    public synchronized EventDecision evaluate(AudioFeatures features, EnvironmentalMode mode) {
        // Sensitivity 2 gives no threshold adjustment and a 0.0060 audible floor.
        return evaluate(features, mode, 2);
    }
    public synchronized EventDecision evaluate(AudioFeatures features, EnvironmentalMode mode, int sensitivity) {
        // Both scores are computed before the calibration check so that learning frames also
        // report them.
        double anomaly = baseline.anomalyScore(features);
        double windProbability = windFilter.probability(features);
        if (baseline.isCalibrating()) {
            baseline.observe(features, mode, false);
            suspiciousFrames = 0;
            return EventDecision.quiet(anomaly, windProbability, 0, "Learning the normal environment");
        }

        boolean wind = windFilter.shouldSuppress(features, mode);
        String environmentalNoise = environmentalNoiseFilter.likelyNoise(features, mode);
        boolean environment = !environmentalNoise.isBlank();
        EventClass classifiedEarly = classify(features);
        double relativeEnergy = features.logEnergy() - baseline.meanLogEnergy();
        // Out-of-range sensitivity is clamped, so 0 acts as 1 and 5 acts as 3. In INDOOR mode the
        // anomaly threshold of 2.25 becomes 1.90 at sensitivity 3 and 2.65 at sensitivity 1.
        int adjustedSensitivity = Math.max(1, Math.min(3, sensitivity));
        double thresholdAdjustment = adjustedSensitivity == 2 ? 0.0
                : adjustedSensitivity == 3 ? -0.35 : 0.4;
        // A POSSIBLE_VOICE classification bypasses the anomaly threshold but must still be at
        // least 0.10 above the baseline mean log energy and reach the RMS floor.
        boolean suspicious = (classifiedEarly == EventClass.POSSIBLE_VOICE
                || anomaly >= anomalyThreshold(mode) + thresholdAdjustment) && relativeEnergy >= 0.10
                && features.rms() >= audibleFloor(sensitivity);

        // shouldSuppress is false outside outdoor modes, so this veto only applies outdoors. Voice
        // is exempt, and a transient score of at least 3.0 or a high-band ratio of at least 0.28
        // keeps the frame suspicious.
        if (suspicious && wind && classifiedEarly != EventClass.POSSIBLE_VOICE
                && features.transientScore() < 3.0 && features.highBandRatio() < 0.28) suspicious = false;
        if (suspicious && environment && classifiedEarly != EventClass.POSSIBLE_VOICE && features.transientScore() < 2.8) {
            suspicious = false;
        }
        // Only frames that end up here are learned by the baseline. Suspicious frames, including
        // those waiting for persistence or cooldown, never shift it. When both filters match, the
        // wind reason is reported.
        if (!suspicious) {
            suspiciousFrames = Math.max(0, suspiciousFrames - 1);
            baseline.observe(features, mode, false);
            return EventDecision.quiet(anomaly, windProbability, suspiciousFrames,
                    wind ? "Likely wind or changing outdoor background"
                            : environment ? environmentalNoise
                            : "Within the learned environment");
        }

        suspiciousFrames++;
        EventClass eventClass = classifiedEarly;
        // Impact history is only updated on suspicious frames. The third such frame within 15 s
        // turns the class into REPEATED_IMPACT.
        if (eventClass == EventClass.IMPACT || eventClass == EventClass.SHARP_SOUND) {
            rememberImpact(features.capturedAtMs());
            if (impactTimes.size() >= 3) eventClass = EventClass.REPEATED_IMPACT;
        }
        // IMPACT and SHARP_SOUND fire on the first suspicious frame. Every other class,
        // REPEATED_IMPACT included, waits for mode.requiredFrames().
        int required = eventClass == EventClass.IMPACT || eventClass == EventClass.SHARP_SOUND
                ? 1 : mode.requiredFrames();
        if (suspiciousFrames < required) {
            return EventDecision.quiet(anomaly, windProbability, suspiciousFrames,
                    "Checking whether the change persists");
        }

        // For example, an anomaly of 3.0 over 2 frames with a wind probability of 0.1 gives 0.27 +
        // 0.34 + 0.10 - 0.028 = 0.682.
        double confidence = 0.09 * anomaly + 0.34 +
                suspiciousFrames * 0.05 - 0.28 * windProbability;
        confidence = clamp01(confidence);
        // When the cooldown refuses, the counter is left as it is, so the next suspicious frame
        // tries again.
        if (!cooldown.allow(eventClass, features.capturedAtMs())) {
            return EventDecision.quiet(anomaly, windProbability, suspiciousFrames,
                    "Similar event is in cooldown");
        }
        // The counter is cleared so that the next event has to build up persistence from zero.
        suspiciousFrames = 0;
        return new EventDecision(true, eventClass, confidence, anomaly,
                windProbability, required, explanation(eventClass));
    }

    public EnvironmentalBaseline baseline() {
        return baseline;
    }

    public void restoreBaseline(EnvironmentalBaseline.Snapshot snapshot) {
        baseline.restore(snapshot);
    }
    private static double anomalyThreshold(EnvironmentalMode mode) {
        return switch (mode) {
            case INDOOR -> 2.25;
            case OUTDOOR_SHELTERED -> 2.75;
            case OUTDOOR_EXPOSED -> 3.15;
            case CUSTOM -> 2.70;
        };
    }
    private static double audibleFloor(int sensitivity) {
        return switch (Math.max(1, Math.min(3, sensitivity))) {
            case 1 -> 0.0100;
            case 3 -> 0.0040;
            default -> 0.0060;
        };
    }
    /**
     * Rules are checked in order and the first match wins. Any frame that meets the SHARP_SOUND
     * limits also meets the IMPACT limits, so SHARP_SOUND must be checked first. UNUSUAL_SOUND is
     * the fallback.
     */
    private EventClass classify(AudioFeatures f) {
        if (f.transientScore() >= 4.80 && f.highBandRatio() >= 0.22 && f.rms() >= 0.025 && f.peak() >= 0.15)
            return EventClass.SHARP_SOUND;
        if (f.transientScore() >= 3.0 && f.rms() >= 0.012 && f.peak() >= 0.08) return EventClass.IMPACT;
        if (f.spectralFlatness() < 0.10 && f.midBandRatio() > 0.55) return EventClass.ALARM_SOUND;
        if (f.midBandRatio() > 0.52 && f.spectralCentroidHz() >= 250 && f.spectralCentroidHz() <= 3600
                && f.zeroCrossingRate() > 0.02 && f.zeroCrossingRate() < 0.34) return EventClass.POSSIBLE_VOICE;
        if (f.lowBandRatio() > 0.38 && f.spectralCentroidHz() < 1200 && f.amplitudeVariation() < 0.65)
            return EventClass.POSSIBLE_VEHICLE;
        return EventClass.UNUSUAL_SOUND;
    }
    /**
     * Entries more than 15000 ms older than the new timestamp are dropped. For impacts at 0, 8000
     * and 16000, the first is removed and only two remain.
     */
    private void rememberImpact(long timestamp) {
        impactTimes.addLast(timestamp);
        while (!impactTimes.isEmpty() && timestamp - impactTimes.peekFirst() > 15_000) impactTimes.removeFirst();
    }
    private static String explanation(EventClass c) {
        return switch (c) {
            case POSSIBLE_VOICE -> "Possible voice detected";
            case POSSIBLE_VEHICLE -> "Possible nearby vehicle sound";
            case IMPACT -> "Sudden impact-like sound";
            case REPEATED_IMPACT -> "Repeated impact-like sounds";
            case DOOR_ACTIVITY -> "Possible door opening or closing";
            case DOORBELL -> "Doorbell detected";
            case CABINET_ACTIVITY -> "Possible cupboard or drawer opening or closing";
            case KNOCK -> "Knocking detected";
            case GLASS_BREAK -> "Possible glass breaking";
            case ALARM_SOUND -> "Possible alarm sound";
            case SHARP_SOUND -> "Sharp high-frequency sound detected";
            case UNUSUAL_SOUND, UNKNOWN_EVENT -> "Sound differs significantly from this location's normal environment";
            case ENVIRONMENTAL_NOISE -> "Likely environmental sound";
        };
    }
    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }
}
