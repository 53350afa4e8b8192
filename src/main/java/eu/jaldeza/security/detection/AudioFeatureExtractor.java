/*
 * Turns one frame of 16-bit PCM samples into an AudioFeatures record. A single pass over all
 * samples collects the overall RMS, the peak, the zero crossings and an RMS for each full
 * 128-sample block. The block values then feed the amplitude-variation and transient measures. A
 * direct Hann-windowed DFT over at most the first 512 samples supplies the centroid, the flatness
 * and the low/mid/high band shares. There are no instance fields, so one extractor can serve any
 * number of frames.
 */
package eu.jaldeza.security.detection;

import java.util.Arrays;

public final class AudioFeatureExtractor {
    private static final int SPECTRUM_SIZE = 512;

    /**
     * The frame needs at least 64 samples and a rate of at least 8000 Hz; otherwise this throws
     * IllegalArgumentException. Any samples after the last full block still count toward rms, peak
     * and zero crossings, but they form no block value.
     */
    public AudioFeatures extract(short[] samples, int sampleRate, long capturedAtMs) {
        if (samples == null || samples.length < 64 || sampleRate < 8000) {
            throw new IllegalArgumentException("at least 64 PCM samples and an 8 kHz sample rate are required");
        }
        double sum = 0.0;
        double peak = 0.0;
        int zeroCrossings = 0;
        double block = 0.0;
        int blockSize = 128;
        double[] blockValues = new double[Math.max(1, samples.length / blockSize)];
        int blockIndex = 0;
        for (int i = 0; i < samples.length; i++) {
            // Dividing by 32768 maps 16-bit values into [-1, 1), so rms and peak are fractions of
            // full scale.
            double value = samples[i] / 32768.0;
            sum += value * value;
            peak = Math.max(peak, Math.abs(value));
            // Zero counts as non-negative, so a crossing is counted only when the sign bit flips
            // between neighbours.
            if (i > 0 && (samples[i] >= 0) != (samples[i - 1] >= 0)) zeroCrossings++;
            block += value * value;
            if ((i + 1) % blockSize == 0 && blockIndex < blockValues.length) {
                blockValues[blockIndex++] = Math.sqrt(block / blockSize);
                block = 0.0;
            }
        }
        // With 64 to 127 samples no block completes, so the whole-frame RMS becomes the single
        // block. Both variation measures then treat the frame as steady.
        if (blockIndex == 0) blockValues[blockIndex++] = Math.sqrt(sum / samples.length);
        double rms = Math.sqrt(sum / samples.length);
        double amplitudeVariation = coefficientOfVariation(blockValues, blockIndex);
        double transientValue = transientScore(blockValues, blockIndex, rms);
        // This is the largest power of two not above the sample count, capped at 512. For example,
        // 300 samples give fftSize 256 and 128 bins.
        int fftSize = Math.min(SPECTRUM_SIZE, Integer.highestOneBit(samples.length));
        int bins = fftSize / 2;
        double low = 0, mid = 0, high = 0, energy = 0, centroid = 0, logEnergy = 0;
        // Hann-windowed DFT over the first fftSize samples
        for (int bin = 1; bin < bins; bin++) {
            // Bin 0 (DC) and the Nyquist bin are skipped. The cost is bins times fftSize, about
            // 131k terms for 512 samples.
            double real = 0.0;
            double imaginary = 0.0;
            for (int n = 0; n < fftSize; n++) {
                double window = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * n / (fftSize - 1));
                double value = samples[n] / 32768.0 * window;
                double angle = 2.0 * Math.PI * bin * n / fftSize;
                real += value * Math.cos(angle);
                imaginary -= value * Math.sin(angle);
            }
            // The tiny offset keeps Math.log finite for an all-zero spectrum.
            double magnitude = Math.hypot(real, imaginary) + 1e-12;
            // At 16000 Hz and fftSize 512 each bin spans 31.25 Hz, so bins 1 to 7 fall in the low
            // band below 250 Hz.
            double frequency = bin * (double) sampleRate / fftSize;
            energy += magnitude;
            centroid += frequency * magnitude;
            logEnergy += Math.log(magnitude);
            if (frequency < 250) low += magnitude;
            else if (frequency < 3000) mid += magnitude;
            else high += magnitude;
        }
        double bandSum = Math.max(1e-12, low + mid + high);
        double centroidHz = centroid / Math.max(1e-12, energy);
        // Flatness is the geometric mean of the bins-1 magnitudes over their arithmetic mean. It
        // is near 1 for noise-like spectra and near 0 for tonal ones, and is clamped to [0, 1].
        double flatness = Math.exp(logEnergy / Math.max(1, bins - 1)) / Math.max(1e-12, energy / Math.max(1, bins - 1));
        return new AudioFeatures(rms, peak, centroidHz, clamp01(flatness),
                low / bandSum, mid / bandSum, high / bandSum,
                (double) zeroCrossings / Math.max(1, samples.length - 1), transientValue, amplitudeVariation, capturedAtMs);
    }

    /**
     * Returns the population standard deviation divided by the mean, or 0 for one block. The mean
     * is floored at 1e-6 so silent frames do not divide by zero.
     */
    private static double coefficientOfVariation(double[] values, int count) {
        if (count <= 1) return 0.0;
        double mean = Arrays.stream(values, 0, count).average().orElse(0.0);
        double variance = 0.0;
        for (int i = 0; i < count; i++) variance += Math.pow(values[i] - mean, 2.0);
        return Math.sqrt(variance / count) / Math.max(1e-6, mean);
    }

    /**
     * Divides the loudest block by the larger of the median block and a quarter of the overall
     * rms, capped at 8. For example, median 0.01, rms 0.02 and peak block 0.05 give 0.05 / 0.01 =
     * 5. For an even count the upper middle value is used as the median.
     */
    private static double transientScore(double[] values, int count, double rms) {
        if (count == 0) return 0.0;
        double[] sorted = Arrays.copyOf(values, count);
        Arrays.sort(sorted);
        double median = sorted[count / 2];
        double peakBlock = sorted[count - 1];
        return Math.min(8.0, peakBlock / Math.max(1e-5, Math.max(median, rms * 0.25)));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
