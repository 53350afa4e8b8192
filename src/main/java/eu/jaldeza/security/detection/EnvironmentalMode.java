/*
 * Holds per-placement tuning values. EnvironmentalBaseline uses the startup learning rate while
 * calibrating and the smaller stable rate afterwards. CUSTOM carries the same numbers as
 * OUTDOOR_SHELTERED, but isOutdoor is false for it, so EnvironmentalNoiseFilter skips it.
 */
package eu.jaldeza.security.detection;

public enum EnvironmentalMode {
    INDOOR(2, 0.72, 0.012, 0.110),
    OUTDOOR_SHELTERED(3, 0.78, 0.008, 0.160),
    OUTDOOR_EXPOSED(4, 0.84, 0.006, 0.220),
    CUSTOM(3, 0.78, 0.008, 0.160);

    private final int requiredFrames;
    private final double windSuppression;
    private final double stableLearningRate;
    private final double startupLearningRate;

    /**
     * The stable rate comes before the startup rate here, unlike the accessor order, so new
     * constants must list them in this order.
     */
    EnvironmentalMode(int requiredFrames, double windSuppression, double stableLearningRate,
                      double startupLearningRate) {
        this.requiredFrames = requiredFrames;
        this.windSuppression = windSuppression;
        this.stableLearningRate = stableLearningRate;
        this.startupLearningRate = startupLearningRate;
    }

    public int requiredFrames() {
        return requiredFrames;
    }

    public double windSuppression() {
        return windSuppression;
    }

    public double stableLearningRate() {
        return stableLearningRate;
    }

    public double startupLearningRate() {
        return startupLearningRate;
    }

    public boolean isOutdoor() {
        return this == OUTDOOR_SHELTERED || this == OUTDOOR_EXPOSED;
    }
}
