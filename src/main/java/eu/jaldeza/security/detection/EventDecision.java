/*
 * Result for one frame; quiet builds a non-alerting, zero-confidence decision classed as
 * environmental noise that keeps the given scores and explanation.
 */
package eu.jaldeza.security.detection;

public record EventDecision(boolean alert, EventClass eventClass, double confidence, double anomalyScore,
                            double windProbability, int persistentFrames, String explanation) {
    public static EventDecision quiet(double anomaly, double wind, int persistentFrames, String explanation) {
        return new EventDecision(false, EventClass.ENVIRONMENTAL_NOISE, 0.0, anomaly, wind, persistentFrames, explanation);
    }
}
