/*
 * Learns an exponentially smoothed mean and variance for each entry of the nine-value baseline
 * vector. It then scores a new frame as a weighted mean of capped z-scores against them. The
 * learning rate comes from the mode: the faster startup rate applies until calibrationFrames
 * observations have been taken, then the stable rate. Snapshot and restore copy the learned state
 * out and back in.
 */
package eu.jaldeza.security.detection;

import java.util.Arrays;

public final class EnvironmentalBaseline {
    private static final int VECTOR_SIZE = 9;
    /**
     * Index 0 is log energy, which meanLogEnergy exposes.
     */
    private final double[] mean = new double[VECTOR_SIZE];
    private final double[] variance = new double[VECTOR_SIZE];
    private final int calibrationFrames;
    private long observations;

    public EnvironmentalBaseline(int minCalibrationFrames) {
        // At least 10 frames count as calibration, whatever value is passed.
        this.calibrationFrames = Math.max(10, minCalibrationFrames);
        // The starting variance of 0.01 keeps the early z-scores from exploding before any spread
        // has been learned.
        Arrays.fill(variance, 0.01);
    }

    public void observe(AudioFeatures features, EnvironmentalMode mode, boolean asAttacker) {
        // Null frames, and frames passed with the flag set, leave the state untouched.
        if (features == null || asAttacker) return;
        double[] vector = features.baselineVector();
        double learningRate = observations < calibrationFrames
                ? mode.startupLearningRate() : mode.stableLearningRate();
        // The first frame seeds the mean directly, and the variance keeps its starting value.
        if (observations == 0) {
            System.arraycopy(vector, 0, mean, 0, VECTOR_SIZE);
            observations = 1;
            return;
        }
        for (int i = 0; i < VECTOR_SIZE; i++) {
            double delta = vector[i] - mean[i];
            mean[i] += learningRate * delta;
            // This is an exponentially weighted variance floored at 1e-6. For example, rate 0.11,
            // variance 0.01 and delta 0.5 give 0.89 × (0.01 + 0.11 × 0.25) ≈ 0.0334.
            variance[i] = Math.max(1e-6, (1.0 - learningRate) * (variance[i] + learningRate * delta * delta));
        }
        observations++;
    }

    public double anomalyScore(AudioFeatures features) {
        // The score stays 0 until three frames have been observed.
        if (features == null || observations < 3) return 0.0;
        double[] vector = features.baselineVector();
        // Log energy carries the most weight, then the transient score and the low-band ratio.
        double[] importance = {2.0, 0.8, 0.9, 1.2, 0.8, 0.8, 0.5, 1.4, 0.9};
        double sum = 0.0;
        double totalWeight = 0.0;
        for (int i = 0; i < VECTOR_SIZE; i++) {
            // Each z-score is capped at 8, so no single feature can swamp the result. The score
            // therefore lies between 0 and 8.
            double z = Math.min(8.0, Math.abs(vector[i] - mean[i]) / Math.sqrt(Math.max(variance[i], 1e-5)));
            sum += z * importance[i];
            totalWeight += importance[i];
        }
        return sum / totalWeight;
    }

    public boolean isCalibrating() {
        return observations < calibrationFrames;
    }

    public double calibrationProgress() {
        return Math.min(1.0, observations / (double) calibrationFrames);
    }

    public long observations() {
        return observations;
    }

    public double meanLogEnergy() {
        return mean[0];
    }

    public Snapshot snapshot() {
        return new Snapshot(observations, mean, variance);
    }

    public void restore(Snapshot snapshot) {
        // Both arrays must have exactly nine entries and the count must be non-negative; otherwise
        // this throws.
        if (snapshot == null || snapshot.mean().length != VECTOR_SIZE
                || snapshot.variance().length != VECTOR_SIZE || snapshot.observations() < 0) {
            throw new IllegalArgumentException("Invalid baseline snapshot");
        }
        System.arraycopy(snapshot.mean(), 0, mean, 0, VECTOR_SIZE);
        for (int i = 0; i < VECTOR_SIZE; i++) {
            // Restored variances get the same 1e-6 floor that observe keeps.
            variance[i] = Math.max(1e-6, snapshot.variance()[i]);
        }
        observations = snapshot.observations();
    }

    public record Snapshot(long observations, double[] mean, double[] variance) {
        public Snapshot {
            // The arrays are cloned, so a snapshot does not share storage with the live baseline.
            // Null becomes an empty array, which restore rejects.
            mean = mean == null ? new double[0] : mean.clone();
            variance = variance == null ? new double[0] : variance.clone();
        }
    }
}
