/*
 * Immutable record of one detected security event, built either from an audio decision by from or
 * from a visual motion decision by motion. withMotionEvidence can later swap in a saved frame
 * burst. toJson turns the record into the payload that leaves the sensor. A null audioFeatures
 * marks an event as visual. toJson uses that to choose the image trigger label and the detector
 * version, and to decide whether detector_metrics appears. The SensorConfig passed to toJson
 * supplies sensor identity and camera settings, and decides whether images are reported at all.
 */
package eu.jaldeza.security.sensor.model;

import eu.jaldeza.security.detection.AudioFeatures;
import eu.jaldeza.security.detection.EnvironmentalMode;
import eu.jaldeza.security.detection.EventDecision;
import eu.jaldeza.security.detection.VisualMotionDetector;
import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.monitoring.VisualEvidenceBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Detected security occurrence with optional camera snapshots. */
public record SecurityEvent(
        String eventId,
        long firstSeenMs,
        long lastSeenMs,
        String eventClass,
        double confidence,
        double relativeSoundDb,
        String explanation,
        EnvironmentalMode environmentMode,
        List<VisualEvidenceBuffer.SavedFrame> imageFrames,
        int primaryImageIndex,
        AudioFeatures audioFeatures,
        VisualMotionDetector.Region visualRegion,
        String recognizedObject,
        String decisionReason
) {
    public static SecurityEvent from(SensorConfig config, AudioFeatures features,
                                     EventDecision decision, File evidenceFile,
                                     double ambientLogEnergy) {
        // Scales the log-energy gap over the ambient level by 20; for example, logEnergy 3.5
        // against ambient 2.0 gives (1.5) * 20 = 30.0.
        double relativeDb = (features.logEnergy() - ambientLogEnergy) * 20.0;
        // A null evidence file yields no frames; otherwise there is one frame stamped with the
        // audio capture time and no movement region.
        List<VisualEvidenceBuffer.SavedFrame> frames = evidenceFile == null
                ? Collections.emptyList()
                : List.of(new VisualEvidenceBuffer.SavedFrame(evidenceFile, features.capturedAtMs(),
                VisualMotionDetector.Region.NONE));
        // First and last seen are both the capture time, so event_duration_ms is 0. The enum name
        // is lowercased with Locale.ROOT so the class string does not depend on the device locale.
        // The reason is fixed to "audio_detector".
        return new SecurityEvent(
                UUID.randomUUID().toString(), features.capturedAtMs(), features.capturedAtMs(),
                decision.eventClass().name().toLowerCase(Locale.ROOT), decision.confidence(),
                relativeDb, decision.explanation(), config.environmentMode(), frames, 0,
                features, VisualMotionDetector.Region.NONE, "", "audio_detector");
    }

    /**
     * Visual events carry no sound level (0.0) and null audio features, which toJson relies on. A
     * null burst gives an empty frame list and primary index 0.
     */
    public static SecurityEvent motion(SensorConfig config, long decisionAt,
                                       VisualMotionDetector.Decision decision,
                                       VisualEvidenceBuffer.SavedBurst burst) {
        List<VisualEvidenceBuffer.SavedFrame> frames = burst == null ? Collections.emptyList() : burst.frames();
        return new SecurityEvent(UUID.randomUUID().toString(), decisionAt, decisionAt,
                decision.eventClass(), decision.confidence(), 0.0d, decision.explanation(),
                config.environmentMode(), frames, burst == null ? 0 : burst.primaryIndex(), null,
                decision.region(), decision.objectLabel(), decision.decisionReason());
    }

    /**
     * Copies every field except the frames and primary index, which come from the burst; the burst
     * must be non-null because it is dereferenced directly.
     */
    public SecurityEvent withMotionEvidence(VisualEvidenceBuffer.SavedBurst burst) {
        return new SecurityEvent(eventId, firstSeenMs, lastSeenMs, eventClass, confidence,
                relativeSoundDb, explanation, environmentMode, burst.frames(), burst.primaryIndex(),
                audioFeatures, visualRegion, recognizedObject, decisionReason);
    }

    /**
     * Builds a new list each call, skipping null frames and frames without a file; a null frame
     * list gives an empty result. Files are not checked for existence here.
     */
    public List<File> imageFiles() {
        List<File> files = new ArrayList<>();
        if (imageFrames != null) {
            for (VisualEvidenceBuffer.SavedFrame frame : imageFrames) {
                if (frame != null && frame.file() != null) files.add(frame.file());
            }
        }
        return files;
    }

    public JSONObject toJson(SensorConfig config) throws Exception {
        // Images count as available only when capture is enabled and at least one frame file
        // exists on disk. When that holds, image_count and image_frames still cover the whole
        // frame list.
        boolean imageAvailable = config.imageCaptureEnabled() && imageFrames != null
                && imageFrames.stream().anyMatch(frame -> frame != null && frame.file() != null && frame.file().exists());
        // The trigger is "none" without images, an audio snapshot for audio events, and otherwise
        // single frame or burst by frame count. The primary index is clamped into range: with 3
        // frames, an index of 5 becomes 2 and an index of -1 becomes 0.
        JSONObject evidence = new JSONObject()
                .put("image_available", imageAvailable)
                .put("image_trigger", !imageAvailable
                        ? "none"
                        : audioFeatures != null
                        ? "audio_event_snapshot"
                        : imageFrames.size() == 1 ? "visual_event_snapshot" : "visual_motion_burst")
                .put("image_count", imageAvailable ? imageFrames.size() : 0)
                .put("primary_image_index", imageAvailable
                        ? Math.max(0, Math.min(imageFrames.size() - 1, primaryImageIndex))
                        : 0)
                .put("audio_clip_available", false)
                .put("event_duration_ms", Math.max(0L, lastSeenMs - firstSeenMs))
                .put("detector_version", audioFeatures == null
                        ? "visual-10-thermal-budget"
                        : "audio-4-ast-triggered")
                .put("camera_focus_mode", config.cameraFocusMode());
        if (imageAvailable) {
            JSONArray frames = new JSONArray();
            for (VisualEvidenceBuffer.SavedFrame frame : imageFrames) {
                JSONObject item = new JSONObject()
                        .put("captured_at_ms", frame.capturedAtMs());
                VisualMotionDetector.Region region = frame.movementRegion();
                if (region != null && !region.isEmpty()) {
                    item.put("movement_region", regionJson(region));
                }
                frames.put(item);
            }
            evidence.put("image_frames", frames);
        }
        // A null or empty region leaves out all three keys; null object and reason strings are
        // written as empty strings.
        if (visualRegion != null && !visualRegion.isEmpty()) {
            evidence.put("movement_region", regionJson(visualRegion));
            evidence.put("recognized_object", recognizedObject == null ? "" : recognizedObject);
            evidence.put("decision_reason", decisionReason == null ? "" : decisionReason);
        }
        // camera_focus_mode is written both here and inside evidence.
        JSONObject event = new JSONObject()
                .put("event_type", "security_event")
                .put("event_id", eventId)
                .put("sensor_id", config.sensorId())
                .put("sensor_name", config.sensorName())
                .put("property_id", config.propertyId())
                .put("event_class", eventClass)
                .put("confidence", confidence)
                .put("sound_level_relative", relativeSoundDb)
                .put("alert_cooldown_seconds", config.alertCooldownSeconds())
                .put("camera_facing", config.evidenceCameraFacing())
                .put("camera_focus_mode", config.cameraFocusMode())
                .put("environment_mode", environmentMode.name().toLowerCase(Locale.ROOT))
                .put("first_seen_ms", firstSeenMs)
                .put("last_seen_ms", lastSeenMs)
                .put("summary", explanation)
                .put("evidence", evidence);
        // Raw audio measurements are attached only to events built by from.
        if (audioFeatures != null) {
            event.put("detector_metrics", new JSONObject()
                    .put("rms", audioFeatures.rms())
                    .put("peak", audioFeatures.peak())
                    .put("spectral_centroid_hz", audioFeatures.spectralCentroidHz())
                    .put("spectral_flatness", audioFeatures.spectralFlatness())
                    .put("high_band_ratio", audioFeatures.highBandRatio())
                    .put("transient_score", audioFeatures.transientScore())
                    .put("amplitude_variation", audioFeatures.amplitudeVariation()));
        }
        return event;
    }

    /**
     * Region bounds are copied as they are; pixelFraction is published under the name
     * changed_fraction.
     */
    private static JSONObject regionJson(VisualMotionDetector.Region region) throws Exception {
        return new JSONObject()
                .put("left", region.left())
                .put("top", region.top())
                .put("right", region.right())
                .put("bottom", region.bottom())
                .put("changed_fraction", region.pixelFraction())
                .put("compactness", region.compactness());
    }
}
