/*
 * Holds the per-frame features and derives the nine-value vector that the baseline learns from.
 */
package eu.jaldeza.security.detection;

public record AudioFeatures(double rms, double peak, double spectralCentroidHz, double spectralFlatness,
                            double lowBandRatio, double midBandRatio, double highBandRatio,
                            double zeroCrossingRate, double transientScore, double amplitudeVariation,
                            long capturedAtMs) {
    /**
     * The floor of 1e-7 makes silence score -7 rather than negative infinity.
     */
    public double logEnergy() {
        return Math.log10(Math.max(1e-7, rms));
    }

    /**
     * EnvironmentalBaseline reads these nine entries by position, so their order must not change.
     * The centroid is divided by 8000 to bring it near the scale of the ratios.
     */
    public double[] baselineVector() {
        return new double[]{logEnergy(), spectralCentroidHz / 8000.0, spectralFlatness, lowBandRatio,
                midBandRatio, highBandRatio, zeroCrossingRate, transientScore, amplitudeVariation};
    }
}
