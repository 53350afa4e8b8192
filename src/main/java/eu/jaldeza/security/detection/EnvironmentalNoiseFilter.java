/*
 * Labels outdoor frames whose spectral shape matches steady background noise, using fixed
 * thresholds. The rules are tried in order and the first match wins.
 */
package eu.jaldeza.security.detection;

public final class EnvironmentalNoiseFilter {
    public String likelyNoise(AudioFeatures features, EnvironmentalMode mode) {
        // mode must be non-null. An empty string means no label, both for indoor or custom modes
        // and when no rule matches.
        if (features == null || !mode.isOutdoor()) return "";
        // Every rule also demands a low transient score and low amplitude variation, so a sudden
        // sound is never labelled as background.
        if (features.spectralFlatness() >= 0.55
                && features.transientScore() < 2.3
                && features.amplitudeVariation() < 0.48) return "Likely rain or steady broadband background";
        if (features.lowBandRatio() >= 0.36
                && features.spectralCentroidHz() < 1100
                && features.transientScore() < 2.4
                && features.amplitudeVariation() < 0.42) return "Likely distant road traffic or machinery background";
        if (features.highBandRatio() >= 0.44
                && features.spectralFlatness() < 0.20
                && features.transientScore() < 2.0
                && features.amplitudeVariation() < 0.30) return "Likely insect or steady high-frequency background";
        return "";
    }
}
