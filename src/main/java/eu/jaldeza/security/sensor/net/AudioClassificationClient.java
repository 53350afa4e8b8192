/*
 * Packs the first samples of a 16-bit audio buffer as little-endian PCM and base64-encodes them.
 * It posts them through ValveHttp with the sample rate and the peak level in decibels. The JSON
 * reply becomes a Result, or null when the server gives no usable label. Network and JSON parse
 * errors are not caught here and propagate to the caller.
 */
package eu.jaldeza.security.sensor.net;

import android.content.Context;
import android.util.Base64;

import eu.jaldeza.security.detection.AudioFeatures;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.Response;

import org.json.JSONObject;

/** Sends up to six seconds of audio to the backend classifier and asks the server not to retain it. */
public final class AudioClassificationClient {
    private final ValveHttp http;

    public AudioClassificationClient(Context context) {
        http = new ValveHttp(context);
    }

    public Result classify(short[] rollingAudio, int sampleRateHz, AudioFeatures features) throws Exception {
        // At least one second of samples is required, so at 16000 Hz a buffer shorter than 16000
        // samples returns null without any request.
        if (rollingAudio == null || rollingAudio.length < sampleRateHz) return null;
        // At 16000 Hz the cap is 96000 samples, which is 192000 bytes after packing.
        final int maxSamples = sampleRateHz * 6;
        int count = Math.min(rollingAudio.length, maxSamples);
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Only the first count samples are written, and anything past six seconds is dropped.
        for (int i = 0; i < count; i++) bytes.putShort(rollingAudio[i]);
        double peak = features == null ? 0.0 : features.peak();
        // The floor of 1e-7 keeps the logarithm finite: a peak of 0 or no features gives -140 dB,
        // 1.0 gives 0 dB and 0.5 gives about -6.02 dB.
        double peakDb = 20.0 * Math.log10(Math.max(1e-7, peak));
        JSONObject body = new JSONObject()
                .put("pcm16_le_base64", Base64.encodeToString(bytes.array(), Base64.NO_WRAP))
                .put("sample_rate_hz", sampleRateHz)
                .put("peak_db", peakDb)
                .put("purpose", "valve_triggered_sound_classification")
                .put("retain_audio", false);
        try (Response response = http.post("/v2/audio/classify", body.toString())) {
            // A non-2xx reply returns null rather than throwing.
            if (!response.isSuccessful()) return null;
            JSONObject root = new JSONObject(response.body() == null ? "{}" : response.body().string());
            JSONObject classification = root.optJSONObject("classification");
            // Both a classification object and publishable set to true are required; otherwise the
            // result is null.
            if (classification == null || !root.optBoolean("publishable", false)) return null;
            String label = classification.optString("label", "").trim().toLowerCase();
            double confidence = classification.optDouble("confidence", 0.0);
            if (label.isBlank() || "online_unconfirmed".equals(label)) return null;
            // Confidence is clamped to 0..1, so a reported 1.3 becomes 1.0, and source defaults to
            // "server".
            return new Result(label, Math.max(0, Math.min(1, confidence)), classification.optString("source", "server"));
        }
    }

    public record Result(String label, double confidence, String source) {}
}
