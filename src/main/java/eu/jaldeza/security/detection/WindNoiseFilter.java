/*
 * Combines five spectral and temporal features into a weighted wind likelihood between 0 and 1,
 * and suppresses frames in outdoor modes when it reaches that mode's threshold.
 */
package eu.jaldeza.security.detection;

/** Estimates whether spectral-temporal features resemble natural outdoor wind. */
public final class WindNoiseFilter {
    /**
     * A null input gives 0. The weights add up to 1.0, so the result is only below 1 when at least
     * one term is.
     */
    public double probability(AudioFeatures f) {
        if (f == null) return 0;
        double lowDominance = ramp(f.lowBandRatio(), 0.34, 0.78);
        double amplitudeInstability = ramp(f.amplitudeVariation(), 0.18, 1.15);
        double broadband = ramp(f.spectralFlatness(), 0.18, 0.72);
        double lowCentroid = 1.0 - ramp(f.spectralCentroidHz(), 300, 1900);
        double lackOfImpulse = 1.0 - ramp(f.transientScore(), 2.8, 6.5);
        return clamp01(0.34 * lowDominance + 0.22 * amplitudeInstability
                + 0.20 * broadband + 0.18 * lowCentroid + 0.06 * lackOfImpulse);
    }
    public boolean shouldSuppress(AudioFeatures f, EnvironmentalMode mode) {
        return mode.isOutdoor() && probability(f) >= mode.windSuppression();
    }
    /**
     * Maps a value linearly onto 0 to 1. For example, a lowBandRatio of 0.56 gives (0.56 - 0.34) /
     * 0.44 = 0.5. The 1e-9 guard keeps the division away from zero.
     */
    private static double ramp(double value, double start, double end) {
        return clamp01((value - start) / Math.max(1e-9, end - start));
    }
    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }
}
