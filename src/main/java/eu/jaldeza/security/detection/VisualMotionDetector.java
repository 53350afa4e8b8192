/*
 * Detects visual motion in a normalized low-resolution luminance grid. It learns a per-cell mean
 * and variance over calibration frames, then on each frame removes a median lighting shift,
 * thresholds each cell against both sensitivity and its own noise, drops isolated cells, and keeps
 * the largest 8-connected changed region. observe produces an Observation and stores that frame's
 * foreground and dynamic masks next to it. decide and recordRecognitionForGenericFrame read those
 * masks only when handed that same Observation object. decide combines region persistence, a
 * photometric lighting test and optional detector results into one Decision, rate-limited per
 * event class.
 */
package eu.jaldeza.security.detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Region-consensus visual motion engine.
 *
 * <p>The detector learns a normal low-resolution view, rejects isolated noise,
 * and emits a movement candidate only after a coherent region differs from the
 * learned scene. A photometric check of the changed region separates lighting
 * changes from structural changes, and optional recognition results turn
 * candidates into person, vehicle, animal or generic motion decisions.</p>
 */
public final class VisualMotionDetector {

    /**
     * Frames counted before classifying starts; initialize sets the count to 1, so the first grid
     * plus 79 calibration frames complete learning and the 81st call is the first classified one.
     */
    private static final int CALIBRATION_FRAMES = 80;
    /**
     * Background cells close 3.5% of the gap to each new value per frame, so after 20 frames about
     * half the gap remains (0.965^20 ≈ 0.49).
     */
    private static final double LEARNING_RATE = 0.035;
    /**
     * Foreground cells adapt far more slowly, so a standing object is not absorbed quickly; after
     * 100 frames about 86% of the gap remains (0.9985^100 ≈ 0.86).
     */
    private static final double FOREGROUND_LEARNING_RATE = 0.0015;
    /**
     * Used instead of the foreground rate on frames judged a lighting change, so a new
     * illumination level is learned quickly.
     */
    private static final double LIGHTING_LEARNING_RATE = 0.055;
    /**
     * Per-frame weight of the newest squared residual in a background cell's variance.
     */
    private static final double VARIANCE_LEARNING_RATE = 0.018;
    private static final double FOREGROUND_VARIANCE_RATE = 0.0005;
    private static final double LIGHTING_VARIANCE_RATE = 0.025;
    /**
     * Variance floor, a standard deviation of 0.005; it keeps the 2.75-sigma margin from dropping
     * below about 0.014.
     */
    private static final double MIN_VARIANCE = 0.000025;
    /**
     * Changed cells must cover at least 70% of the zone, and the largest region's box 68% of the
     * frame, before a frame counts toward a camera change.
     */
    private static final double CAMERA_CHANGE_TOTAL_FRACTION = 0.70;
    private static final double CAMERA_CHANGE_REGION_FRACTION = 0.68;
    /**
     * Matching frames increment the camera-change count and other frames only decrement it, so
     * three net matching frames rebuild the background.
     */
    private static final int CAMERA_CHANGE_CONFIRMATION_FRAMES = 3;
    /**
     * After a person box overlaps a motion candidate, presence must be confirmed within this many
     * milliseconds.
     */
    private static final long PERSON_PRESENCE_CONFIRMATION_WINDOW_MS = 5_000L;
    /**
     * A large unexplained change must last this long before it can alert as a large visual change.
     */
    private static final long PERSISTENT_UNKNOWN_CONFIRMATION_MS = 1_750L;
    /**
     * A foreground cell must hold still for this many frames before it can count as a still object
     * rather than moving background.
     */
    private static final int DYNAMIC_STABILITY_FRAMES = 3;

    /**
     * Learned per-cell mean luminance, row-major, width × height; null until the first frame.
     */
    private float[] baseline;
    /**
     * Learned per-cell variance of the lighting-corrected residual, never below MIN_VARIANCE once
     * set.
     */
    private float[] variance;
    /**
     * The previous frame's grid, used for per-cell frame-to-frame deltas.
     */
    private float[] previousLuma;
    /**
     * The last frame delta per cell whose size exceeded a quarter of the threshold; smaller deltas
     * leave it unchanged.
     */
    private float[] previousDelta;
    /**
     * Per-cell oscillation score, set to 1 on a sign reversal of large deltas and decayed by 0.96
     * per frame.
     */
    private float[] oscillation;
    /**
     * Consecutive frames a cell stayed foreground with little change, capped at 20.
     */
    private int[] stableForegroundFrames;
    private int gridWidth;
    private int gridHeight;
    /**
     * Frames absorbed since initialize; compared with CALIBRATION_FRAMES to end learning.
     */
    private long observations;
    /**
     * Consecutive candidate frames whose region stayed on the same track; decays by one on frames
     * without a candidate.
     */
    private int persistentFrames;
    /**
     * Net count of frames that looked like a camera change.
     */
    private int cameraChangeFrames;
    /**
     * The candidate region of the last observed frame, or NONE when it had no candidate.
     */
    private Region previousRegion = Region.NONE;
    /**
     * Start time of the current unexplained-change timer; 0 means no timer is running.
     */
    private long unknownCandidateSinceMs;
    /**
     * Label of the relevant detection from the last semantic update, or empty.
     */
    private String previousSemanticLabel = "";
    private Region previousSemanticRegion = Region.NONE;
    /**
     * Consecutive semantic updates with the same label on the same track.
     */
    private int semanticPersistentFrames;
    /**
     * Time of the last emitted alert for each event class, read by the cooldown check.
     */
    private final Map<String, Long> lastAlertByClass = new HashMap<>();
    /**
     * Person-presence tracking: region of the last tracked person, matched frames, consecutive
     * misses, whether presence is confirmed, and the deadline for confirming it.
     */
    private Region personPresenceRegion = Region.NONE;
    private int personPresenceFrames;
    private int personPresenceMisses;
    private boolean personPresenceActive;
    /**
     * Deadline in milliseconds for confirming presence; only opened or extended while presence is
     * not yet active.
     */
    private long personPresenceCandidateUntilMs;
    /**
     * Foreground and dynamic masks from the most recent observe call, tied to currentObservation;
     * cleared whenever state is rebuilt.
     */
    private boolean[] currentForeground;
    private boolean[] currentDynamic;
    private Observation currentObservation;

    /** Learn from or classify a normalized luminance grid for the current frame. */
    public synchronized Observation observe(float[] values,
                                            int width,
                                            int height,
                                            MotionZone zone,
                                            int sensitivity) {
        // validate throws IllegalArgumentException for a null grid, a non-positive size, or a
        // length other than width × height.
        validate(values, width, height);
        // A null zone means the whole grid is watched.
        MotionZone motionZone = zone == null ? MotionZone.ALL : zone;
        // The first frame, or a frame of a different size, becomes the new baseline and restarts
        // learning.
        if (baseline == null || baseline.length != values.length
                || gridWidth != width || gridHeight != height) {
            initialize(values, width, height);
            return learningObservation();
        }
        if (observations < CALIBRATION_FRAMES) {
            learnCalibration(values);
            return learningObservation();
        }

        // Sized for the whole grid but filled only with zone cells; zoneCount records how many are
        // valid.
        double[] residuals = new double[values.length];
        int zoneCount = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!motionZone.includes(x, y, width, height)) {
                    continue;
                }
                int index = y * width + x;
                residuals[zoneCount++] = values[index] - baseline[index];
            }
        }
        // The median zone residual is taken as a global lighting shift; with an even count the
        // upper middle value is used. Example: residuals 0.02, 0.03, 0.05, 0.30 give index 2,
        // 0.05, so a uniform brightening is removed while a single bright object hardly moves it.
        Arrays.sort(residuals, 0, zoneCount);
        double lightingShift = zoneCount == 0 ? 0.0 : residuals[zoneCount / 2];

        // Sensitivity is clamped to 1..3, so the default branch serves only level 2; a higher
        // level means a lower deviation threshold.
        double threshold = switch (clampSensitivity(sensitivity)) {
            case 1 -> 0.125;
            case 3 -> 0.055;
            default -> 0.085;
        };

        // Runs over every cell, inside or outside the zone, so oscillation state stays current
        // everywhere.
        for (int index = 0; index < values.length; index++) {
            float delta = values[index] - previousLuma[index];
            // Decaying from 1.0, a score stays at or above 0.5 for 16 frames (0.96^16 ≈ 0.52) and
            // drops below on the 17th.
            oscillation[index] *= 0.96f;
            if (Math.abs(delta) > threshold * 0.25
                    && Math.abs(previousDelta[index]) > threshold * 0.25
                    && previousDelta[index] * delta < 0.0f) {
                // A sign reversal between two large frame deltas marks an oscillating cell.
                oscillation[index] = 1.0f;
            }
            // Only large deltas are stored, so a reversal is detected against the last large move
            // even with small frames in between.
            if (Math.abs(delta) > threshold * 0.25) {
                previousDelta[index] = delta;
            }
        }

        boolean[] raw = new boolean[values.length];
        double[] deviations = new double[values.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!motionZone.includes(x, y, width, height)) {
                    continue;
                }
                int index = y * width + x;
                // Deviation from the learned mean after the lighting shift is removed; cells
                // outside the zone keep deviation 0.
                deviations[index] = Math.abs(values[index] - baseline[index] - lightingShift);
                // A cell changes only when it beats both the fixed threshold and 2.75 standard
                // deviations of its own noise. Example: threshold 0.085 and variance 0.0016 (std
                // 0.04) give a margin of 0.11, so the deviation must reach 0.11.
                double dynamicMargin = Math.sqrt(Math.max(MIN_VARIANCE, variance[index])) * 2.75;
                raw[index] = deviations[index] >= Math.max(threshold, dynamicMargin);
            }
        }
        // Isolated changed cells are dropped so single-cell noise never forms a region.
        boolean[] foreground = removeSpeckle(raw, width, height, motionZone);
        boolean[] dynamicCells = new boolean[values.length];
        // Variance marking a cell as habitually noisy; at threshold 0.085 it is (0.0527)^2 ≈
        // 0.0028.
        double veryNoisyVariance = Math.pow(threshold * 0.62, 2.0);
        for (int index = 0; index < dynamicCells.length; index++) {
            // Count consecutive frames in which a foreground cell stays still.
            boolean stable = foreground[index]
                    && Math.abs(values[index] - previousLuma[index]) < threshold * 0.25;
            // The streak resets to zero on any frame where the cell is not stable foreground.
            stableForegroundFrames[index] = stable
                    ? Math.min(DYNAMIC_STABILITY_FRAMES + 17, stableForegroundFrames[index] + 1)
                    : 0;
            // A cell held still for three frames with a strong deviation is treated as a
            // stationary object, which keeps it from being marked dynamic even if its variance is
            // high.
            boolean staticRecognition = stableForegroundFrames[index] >= DYNAMIC_STABILITY_FRAMES
                    && deviations[index] >= Math.max(
                    threshold * 1.5,
                    Math.sqrt(variance[index]) * 2.75);
            boolean repeatedChange = variance[index] >= veryNoisyVariance
                    || oscillation[index] >= 0.50f;
            dynamicCells[index] = repeatedChange && !staticRecognition;
        }

        // Only the largest connected region becomes the candidate; other changed cells still count
        // in totalChanged.
        RegionData region = largestConnectedRegion(foreground, width, height,
                motionZone, zoneCount, deviations);
        // Uses every foreground cell, not just the largest region, over the number of zone cells.
        double motionFraction = (double) region.totalChanged / Math.max(1, zoneCount);
        if (motionFraction >= CAMERA_CHANGE_TOTAL_FRACTION
                && region.region.boxFraction() >= CAMERA_CHANGE_REGION_FRACTION) {
            cameraChangeFrames++;
        } else {
            cameraChangeFrames = Math.max(0, cameraChangeFrames - 1);
        }
        // On confirmation the current frame becomes the new baseline and learning restarts, with a
        // cameraChanged observation returned instead of a classification.
        if (cameraChangeFrames >= CAMERA_CHANGE_CONFIRMATION_FRAMES) {
            initialize(values, width, height);
            return new Observation(false, false, true, 0.0, motionFraction, 0.0, 0.0, false, 0,
                    Region.NONE, "Camera view changed; learning the new view");
        }
        // The region needs at least 4 cells and a sensitivity-scaled share of the zone. Example:
        // with 1200 zone cells, level 1 needs ceil(19.2) = 20, level 2 needs ceil(9.6) = 10, level
        // 3 needs ceil(5.4) = 6.
        boolean candidate = region.size >= Math.max(
                4,
                (int) Math.ceil(zoneCount * switch (clampSensitivity(sensitivity)) {
                    case 1 -> 0.016;
                    case 3 -> 0.0045;
                    default -> 0.008;
                }));
        PhotometricChange photometricChange = analyzePhotometricChange(
                values, region, width, height, threshold);
        // A lighting change needs a sizeable candidate whose cells mostly moved in one direction,
        // and either an unchanged pattern (high correlation, few structural cells) or heavy
        // clipping to near black or white.
        boolean lightingChange = candidate
                && (region.region.boxFraction() >= 0.18
                || region.region.pixelFraction() >= 0.10)
                && photometricChange.signCoherence >= 0.72
                && ((photometricChange.sceneCorrelation >= 0.78
                && photometricChange.structuralFraction <= 0.18)
                || photometricChange.clippedFraction >= 0.40);
        // A candidate on the same track as the last frame extends the streak; a new track restarts
        // at 1, and a frame without a candidate decays it by one.
        if (candidate && sameTrack(previousRegion, region.region)) {
            persistentFrames++;
        } else {
            persistentFrames = candidate ? 1 : Math.max(0, persistentFrames - 1);
        }
        previousRegion = candidate ? region.region : Region.NONE;

        // Counts region cells explained by noise, a large jump since the last frame, or recent
        // oscillation; the share feeds the dynamic-background test in decide.
        int dynamicCandidateCells = 0;
        for (int cell : region.cells) {
            boolean repeatedChange = variance[cell] >= veryNoisyVariance;
            boolean largeInstantaneousChange = previousLuma != null
                    && Math.abs(values[cell] - previousLuma[cell]) >= threshold * 0.72;
            if (repeatedChange || largeInstantaneousChange || oscillation[cell] >= 0.50f) {
                dynamicCandidateCells++;
            }
        }
        double dynamicFraction = dynamicCandidateCells / (double) Math.max(1, region.size);
        // Mean lighting-corrected deviation per region cell.
        double areaScore = region.size == 0 ? 0.0 : region.strength / region.size;
        // Heuristic confidence. Example: motionFraction 0.05, areaScore 0.2 and 4 persistent
        // frames give 0.085 + 0.18 + 0.18 + 0.1 = 0.545; the persistence bonus is capped at 0.22.
        double confidence = clamp01(motionFraction * 1.7 + 0.18 + areaScore * 0.9
                + Math.min(0.22, persistentFrames * 0.025));

        // The background is updated only after this frame's deviations are measured against the
        // old mean, so the frame cannot hide its own change.
        updateBackground(values, foreground, deviations, lightingShift, lightingChange);
        // Cloned so later changes to the caller's array cannot alter the next frame's deltas.
        previousLuma = values.clone();
        observations++;
        String explanation = candidate
                ? "Checking the changed part of the image"
                : "Camera view matches the learned background";
        // Stored with the observation so localMotion can check detection boxes against this exact
        // frame's masks.
        currentForeground = foreground;
        currentDynamic = dynamicCells;
        currentObservation = new Observation(true, candidate, false, confidence, motionFraction,
                dynamicFraction, photometricChange.structuralFraction, lightingChange,
                persistentFrames, region.region, explanation);
        return currentObservation;
    }

    /**
     * Permit only a spatially persistent, non-dynamic, non-transient movement
     * candidate without a tracked threat label to alert as unknown motion.
     */
    public synchronized boolean canAlertGenericWithoutRecognition(Observation observation,
                                                                  long nowMs,
                                                                  long cooldownMs) {
        // Checks the motion_detected cooldown without recording an alert, and refuses while the
        // last semantic label was a threat or any person-presence frames are being counted.
        return observation.ready
                && observation.candidate
                && !observation.cameraChanged
                && !observation.lightingChange
                && confirmsGenericMotion(observation)
                && threatGroup(previousSemanticLabel).isEmpty()
                && personPresenceFrames == 0
                && visualCooldownElapsed("motion_detected", nowMs, cooldownMs);
    }

    /** Update person presence and semantic tracking for the current observation. */
    public synchronized void recordRecognitionForGenericFrame(Observation observation,
                                                             List<DetectedObject> detections,
                                                             long nowMs) {
        // Identity check: an observation from an earlier frame, or one produced before a reset or
        // rebuild, is ignored because the stored masks no longer match it.
        if (currentObservation != observation) {
            return;
        }
        // Filters detections, then feeds person presence and semantic confirmation exactly as
        // decide would for the same frame.
        List<DetectedObject> safeDetections = reliableDetections(observation, detections);
        updatePersonPresence(observation, safeDetections, nowMs);
        updateSemanticConfirmation(bestRelevantObject(observation, safeDetections));
    }

    /** Convert an observation and coalesced recognition into one user decision. */
    public synchronized Decision decide(Observation observation,
                                        List<DetectedObject> detections,
                                        long nowMs,
                                        long eventCooldownMs) {
        if (observation == null) {
            throw new IllegalArgumentException("A visual observation is required");
        }
        // Learning and camera-change frames pass their own explanation through as a quiet
        // decision.
        if (!observation.ready || observation.cameraChanged) {
            return quiet(observation,
                    observation.explanation,
                    observation.cameraChanged ? "camera_view_changed" : "learning_background");
        }
        if (observation.candidate && observation.lightingChange) {
            return quiet(observation, "Lighting change ignored", "lighting_change");
        }

        // A null list is treated as no detections for filtering.
        List<DetectedObject> safeDetections = reliableDetections(
                observation, detections == null ? Collections.emptyList() : detections);
        // A null list leaves person tracking untouched, while an empty list counts as a miss;
        // three consecutive misses reset presence.
        DetectedObject trackedPerson = detections == null
                ? null
                : updatePersonPresence(observation, safeDetections, nowMs);
        // Without a motion candidate, only a confirmed and currently tracked person can alert,
        // still subject to the person_detected cooldown.
        if (!observation.candidate) {
            if (trackedPerson != null && personPresenceActive) {
                return visualDecision(observation, "person_detected",
                        "Person detected in the camera view", trackedPerson.region,
                        trackedPerson.label, trackedPerson.confidence,
                        "confirmed_person_presence", nowMs, eventCooldownMs);
            }
            return quiet(observation, observation.explanation, "background_match");
        }

        DetectedObject relevant = bestRelevantObject(observation, safeDetections);
        String relevantGroup = relevant == null
                ? "" : threatGroup(relevant.label);
        // Semantic confirmation advances only when detections were supplied, so a null list keeps
        // the streak as it was.
        if (detections != null) {
            updateSemanticConfirmation(relevant);
        }

        // Low-confidence people need more consecutive matching frames.
        int requiredSemanticFrames = relevant != null
                && "person".equals(relevantGroup)
                && relevant.confidence < 0.60
                ? 4 : 2;
        // A recognized threat needs either a region seen for two frames or novel foreground under
        // its box, plus enough consecutive updates with the same label on the same track (2, or 4
        // for a person below 0.60).
        boolean semanticMatch = !relevantGroup.isEmpty()
                && (observation.persistentFrames >= 2
                || (relevant != null && localMotion(observation, relevant.region).hasNovelForeground()))
                && semanticPersistentFrames >= requiredSemanticFrames;
        // These three filters apply only when no relevant object was recognized.
        boolean dynamicBackground = relevant == null && isDynamicBackground(observation);
        boolean nearTransient = relevant == null && isNearLensTransient(observation);
        boolean smallMotion = relevant == null && isSmallRegion(observation);
        boolean large = isLargeRegion(observation);
        // A large, fairly compact, unrecognized region kept for at least 8 frames qualifies for
        // the timed large-change path.
        boolean genericPersistent = relevant == null
                && !dynamicBackground && !nearTransient && !smallMotion
                && observation.persistentFrames >= 8
                && large && observation.region.compactness() >= 0.18;
        // Anything that explains or dismisses the motion stops the timer; otherwise it starts when
        // idle or when the track has just begun.
        if (relevant != null || dynamicBackground || nearTransient || smallMotion) {
            unknownCandidateSinceMs = 0L;
        } else if (unknownCandidateSinceMs == 0L || observation.persistentFrames <= 1) {
            unknownCandidateSinceMs = nowMs;
        }
        // Example: a timer started at 10000 ms allows this path from 11750 ms, provided the region
        // is still large and persistent.
        boolean persistentLarge = genericPersistent
                && unknownCandidateSinceMs > 0L
                && nowMs - unknownCandidateSinceMs >= PERSISTENT_UNKNOWN_CONFIRMATION_MS;

        String eventClass;
        String explanation;
        String reason;
        Region eventRegion = observation.region;
        String label = "";
        double confidence = observation.confidence;
        // Precedence is recognized threat, then persistent large change, then generic motion;
        // everything else ends quiet.
        if (semanticMatch) {
            // semanticMatch needs a non-empty group, so the default branch serves only animals.
            eventClass = switch (relevantGroup) {
                case "person" -> "person_detected";
                case "vehicle" -> "vehicle_detected";
                default -> "animal_detected";
            };
            explanation = switch (relevantGroup) {
                case "person" -> "Person detected in the changed area";
                case "vehicle" -> "Vehicle detected in the changed area";
                default -> "Animal detected in the changed area";
            };
            reason = "recognized_" + relevantGroup;
            // The event box covers both the changed region and the detection.
            eventRegion = observation.region.union(relevant.region);
            label = relevant.label;
            confidence = relevant.confidence;
        } else if (persistentLarge) {
            eventClass = "large_visual_change";
            explanation = "Large unexpected change detected";
            reason = "persistent_large_unknown";
            // Confidence is raised to at least 0.55 for this event.
            confidence = clamp01(Math.max(0.55, confidence));
        } else if (relevant == null && confirmsGenericMotion(observation)) {
            eventClass = "motion_detected";
            explanation = "Motion detected in the camera view";
            reason = "confirmed_motion";
        } else {
            // Quiet reasons are checked in a fixed order, so a region that is both dynamic and
            // small reports dynamic_background.
            if (dynamicBackground) {
                return quiet(observation, "Moving background ignored", "dynamic_background");
            }
            if (nearTransient) {
                return quiet(observation, "Brief object near the lens ignored",
                        "near_lens_transient");
            }
            if (smallMotion) {
                return quiet(observation, "Small brief movement ignored",
                        "small_unrecognized_motion");
            }
            return quiet(observation, "Waiting to confirm the changed area",
                    "awaiting_confirmation");
        }

        return visualDecision(observation, eventClass, explanation, eventRegion,
                label, confidence, reason, nowMs, eventCooldownMs);
    }

    /**
     * A null detection resets the streak to 0; a new label or a jump off the track restarts it at
     * 1.
     */
    private void updateSemanticConfirmation(DetectedObject relevant) {
        if (relevant != null && relevant.label.equals(previousSemanticLabel)
                && sameTrack(previousSemanticRegion, relevant.region)) {
            semanticPersistentFrames++;
        } else {
            semanticPersistentFrames = relevant == null ? 0 : 1;
        }
        previousSemanticLabel = relevant == null ? "" : relevant.label;
        previousSemanticRegion = relevant == null ? Region.NONE : relevant.region;
    }

    /**
     * Generic motion needs a non-dynamic, non-transient, compact, medium-sized region kept for at
     * least 4 frames; a small box passes only when its cells reach 1.5% of the zone.
     */
    private static boolean confirmsGenericMotion(Observation observation) {
        return !isDynamicBackground(observation)
                && !isNearLensTransient(observation)
                // A small box still counts when enough of the zone's cells changed.
                && (!isSmallRegion(observation) || observation.region.pixelFraction() >= 0.015)
                && observation.persistentFrames >= 4
                && !isLargeRegion(observation)
                && observation.region.compactness() >= 0.18;
    }

    private static boolean isDynamicBackground(Observation observation) {
        // More than half of the region's cells explained by noise, jumps or oscillation marks
        // moving background.
        return observation.dynamicFraction >= 0.52;
    }

    private static boolean isNearLensTransient(Observation observation) {
        // A big region touching the frame edge and seen for fewer than 8 frames is treated as
        // something briefly passing close to the lens.
        return observation.region.touchesEdge()
                && observation.region.boxFraction() >= 0.24
                && observation.persistentFrames < 8;
    }

    private static boolean isSmallRegion(Observation observation) {
        // Small means both the box is under 13% of the frame and the cells under 7.5% of the zone.
        return observation.region.boxFraction() < 0.13
                && observation.region.pixelFraction() < 0.075;
    }

    private static boolean isLargeRegion(Observation observation) {
        // Large means the box covers at least 18% of the frame or the cells at least 10% of the
        // zone.
        return observation.region.boxFraction() >= 0.18
                || observation.region.pixelFraction() >= 0.10;
    }

    /** Observe a frame and decide without recognition results. */
    public synchronized Decision evaluate(float[] values,
                                          int width,
                                          int height,
                                          MotionZone zone,
                                          int sensitivity,
                                          long nowMs,
                                          long eventCooldownMs) {
        // An empty list is passed, so each call counts as a person-tracking miss and advances no
        // semantic streak.
        Observation observation = observe(values, width, height, zone, sensitivity);
        return decide(observation, Collections.emptyList(), nowMs, eventCooldownMs);
    }

    public synchronized boolean isLearning() {
        return baseline == null || observations < CALIBRATION_FRAMES;
    }

    /**
     * Example: 40 of 80 observations give 0.5, shown as 50% by learningProgress.
     */
    public synchronized double learningProgress() {
        return baseline == null ? 0.0 : clamp01(observations / (double) CALIBRATION_FRAMES);
    }

    public synchronized boolean hasActivePersonPresence() {
        return personPresenceActive;
    }

    /**
     * The Snapshot constructor clones the arrays, so later learning does not change a returned
     * snapshot.
     */
    public synchronized Snapshot snapshot() {
        if (baseline == null) {
            return null;
        }
        return new Snapshot(gridWidth, gridHeight, observations, baseline, variance);
    }

    /**
     * Invalid or inconsistent snapshots are ignored without error, leaving the current state as it
     * was.
     */
    public synchronized void restore(Snapshot snapshot) {
        if (snapshot == null || snapshot.width <= 0 || snapshot.height <= 0
                || snapshot.mean.length != snapshot.width * snapshot.height
                || snapshot.variance.length != snapshot.mean.length) {
            return;
        }
        gridWidth = snapshot.width;
        gridHeight = snapshot.height;
        baseline = snapshot.mean.clone();
        variance = snapshot.variance.clone();
        // The restored mean stands in for the previous frame, so the first deltas are measured
        // against it.
        previousLuma = snapshot.mean.clone();
        previousDelta = new float[baseline.length];
        oscillation = new float[baseline.length];
        stableForegroundFrames = new int[baseline.length];
        clearLocalEvidence();
        // Restored variances are floored so the 2.75-sigma margin cannot collapse to zero.
        for (int i = 0; i < variance.length; i++) {
            variance[i] = (float) Math.max(MIN_VARIANCE, variance[i]);
        }
        // At least CALIBRATION_FRAMES, so a restored detector classifies right away; cooldown
        // history is kept, unlike reset.
        observations = Math.max(CALIBRATION_FRAMES, snapshot.observations);
        persistentFrames = 0;
        previousRegion = Region.NONE;
        cameraChangeFrames = 0;
        unknownCandidateSinceMs = 0L;
        previousSemanticLabel = "";
        previousSemanticRegion = Region.NONE;
        semanticPersistentFrames = 0;
        resetPersonPresence();
    }

    /**
     * Clears everything, including cooldown history; the next observe call starts learning from
     * scratch.
     */
    public synchronized void reset() {
        baseline = null;
        variance = null;
        previousLuma = null;
        previousDelta = null;
        oscillation = null;
        stableForegroundFrames = null;
        clearLocalEvidence();
        gridWidth = 0;
        gridHeight = 0;
        observations = 0;
        persistentFrames = 0;
        previousRegion = Region.NONE;
        cameraChangeFrames = 0;
        unknownCandidateSinceMs = 0L;
        lastAlertByClass.clear();
        previousSemanticLabel = "";
        previousSemanticRegion = Region.NONE;
        semanticPersistentFrames = 0;
        resetPersonPresence();
    }

    /**
     * Takes the frame as both baseline and previous frame with variance at the floor; alert
     * cooldown history survives.
     */
    private void initialize(float[] values, int width, int height) {
        baseline = values.clone();
        variance = new float[values.length];
        previousLuma = values.clone();
        previousDelta = new float[values.length];
        oscillation = new float[values.length];
        stableForegroundFrames = new int[values.length];
        clearLocalEvidence();
        Arrays.fill(variance, (float) MIN_VARIANCE);
        gridWidth = width;
        gridHeight = height;
        observations = 1;
        persistentFrames = 0;
        previousRegion = Region.NONE;
        cameraChangeFrames = 0;
        unknownCandidateSinceMs = 0L;
        previousSemanticLabel = "";
        previousSemanticRegion = Region.NONE;
        semanticPersistentFrames = 0;
        resetPersonPresence();
    }

    private Observation learningObservation() {
        // Example: 20 of 80 observations show 25%.
        int percent = (int) Math.round(learningProgress() * 100.0);
        return new Observation(false, false, false, 0.0, 0.0, 0.0, 0.0, false, 0,
                Region.NONE, "Learning the normal camera view · " + percent + "%");
    }

    /**
     * Exponential average with weight 0.14. Example: baseline 0.40 and value 0.50 give diff 0.10,
     * baseline 0.414 and variance 0.000025 × 0.86 + 0.01 × 0.14 ≈ 0.00142.
     */
    private void learnCalibration(float[] values) {
        for (int i = 0; i < baseline.length; i++) {
            double diff = values[i] - baseline[i];
            baseline[i] += diff * 0.14;
            variance[i] = (float) Math.max(MIN_VARIANCE, variance[i] * 0.86 + diff * diff * 0.14);
        }
        observations++;
        previousLuma = values.clone();
    }

    /**
     * Blends each cell toward the frame at a rate chosen by whether it is foreground and whether
     * the frame was a lighting change.
     */
    private void updateBackground(float[] values,
                                  boolean[] foreground,
                                  double[] deviations,
                                  double lightingShift,
                                  boolean lightingChange) {
        for (int i = 0; i < baseline.length; i++) {
            // Variance uses the lighting-corrected residual, while the mean below moves toward the
            // raw value so a lasting shift is absorbed.
            double residual = values[i] - baseline[i] - lightingShift;
            double meanRate = foreground[i]
                    ? (lightingChange ? LIGHTING_LEARNING_RATE : FOREGROUND_LEARNING_RATE)
                    : LEARNING_RATE;
            double varianceRate = foreground[i]
                    ? (lightingChange ? LIGHTING_VARIANCE_RATE : FOREGROUND_VARIANCE_RATE)
                    : VARIANCE_LEARNING_RATE;
            // Foreground still for two or more frames is kept out of the faster oscillation
            // adaptation so a resting object is not learned away.
            boolean stableForeground = foreground[i]
                    && stableForegroundFrames[i] >= 2;

            // Oscillating cells that are not stable foreground adapt faster.
            if (oscillation[i] >= 0.50f && !stableForeground) {
                meanRate = Math.max(meanRate, 0.040);
                varianceRate = Math.max(varianceRate, 0.020);
            }

            baseline[i] += (values[i] - baseline[i]) * meanRate;
            // Squared residual is capped at 0.25 so one extreme frame cannot inflate the variance
            // too far.
            double clippedResidualSquare = Math.min(0.25, residual * residual);
            variance[i] = (float) Math.max(MIN_VARIANCE,
                    variance[i] * (1.0 - varianceRate) + clippedResidualSquare * varianceRate);
            // Quiet background cells shed an extra 1.5% of variance per frame, so noise learned
            // earlier fades.
            if (!foreground[i] && deviations[i] < 0.015) {
                variance[i] = (float) Math.max(MIN_VARIANCE, variance[i] * 0.985);
            }
        }
    }

    /**
     * Compares the region's current values to the learned mean: share of cells with a changed
     * local gradient, correlation of the two patterns, share moving in the dominant direction, and
     * share near black or white.
     */
    private PhotometricChange analyzePhotometricChange(float[] values,
                                                       RegionData region,
                                                       int width,
                                                       int height,
                                                       double threshold) {
        if (region == null || region.size == 0) {
            return PhotometricChange.NONE;
        }
        double baselineMean = 0.0;
        double observedMean = 0.0;
        int positive = 0;
        int negative = 0;
        int clipped = 0;
        for (int cell : region.cells) {
            double base = baseline[cell];
            double observed = values[cell];
            baselineMean += base;
            observedMean += observed;
            // A zero difference counts as positive.
            if (observed - base >= 0.0) {
                positive++;
            } else {
                negative++;
            }
            if (observed <= 0.025 || observed >= 0.975) {
                clipped++;
            }
        }
        baselineMean /= region.size;
        observedMean /= region.size;
        // Example: threshold 0.085 gives 0.04675; threshold 0.055 gives 0.03025, raised to the
        // 0.035 floor.
        double gradientThreshold = Math.max(0.035, threshold * 0.55);
        int structural = 0;
        double covariance = 0.0;
        double baselineVariance = 0.0;
        double observedVariance = 0.0;
        // A uniform gain or offset keeps correlation near 1 and gradients unchanged, while a new
        // object alters the pattern; neighbours right and below may lie outside the region.
        for (int cell : region.cells) {
            double baseDelta = baseline[cell] - baselineMean;
            double observedDelta = values[cell] - observedMean;
            covariance += baseDelta * observedDelta;
            baselineVariance += baseDelta * baseDelta;
            observedVariance += observedDelta * observedDelta;
            int x = cell % width;
            int y = cell / width;
            double residual = 0.0;
            int neighbours = 0;
            if (x + 1 < width) {
                int next = cell + 1;
                residual += Math.abs((values[next] - values[cell])
                        - (baseline[next] - baseline[cell]));
                neighbours++;
            }
            if (y + 1 < height) {
                int next = cell + width;
                residual += Math.abs((values[next] - values[cell])
                        - (baseline[next] - baseline[cell]));
                neighbours++;
            }
            // A cell is structural when its average gradient change against the right and lower
            // neighbours reaches the gradient threshold.
            if (neighbours > 0 && residual / neighbours >= gradientThreshold) {
                structural++;
            }
        }
        // Correlation is 0 when either pattern is nearly flat, and negative values are clamped to
        // 0.
        double correlation = baselineVariance < 1e-6 || observedVariance < 1e-6
                ? 0.0
                : covariance / Math.sqrt(baselineVariance * observedVariance);
        return new PhotometricChange(
                structural / (double) region.size,
                clamp01(correlation),
                Math.max(positive, negative) / (double) region.size,
                clipped / (double) region.size);
    }

    /**
     * Counts raw cells in the 3×3 window including the cell itself, so a cell survives only with
     * at least two changed neighbours; neighbours outside the zone still count, and output outside
     * the zone stays false.
     */
    private static boolean[] removeSpeckle(boolean[] raw,
                                           int width,
                                           int height,
                                           MotionZone zone) {
        boolean[] output = new boolean[raw.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (!raw[index] || !zone.includes(x, y, width, height)) {
                    continue;
                }
                int neighbours = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx >= 0 && nx < width && ny >= 0 && ny < height
                                && raw[ny * width + nx]) {
                            neighbours++;
                        }
                    }
                }
                output[index] = neighbours >= 3;
            }
        }
        return output;
    }

    /**
     * Breadth-first flood fill over 8-connected mask cells inside the zone, returning the largest
     * region with its cells and summed deviation.
     */
    private static RegionData largestConnectedRegion(boolean[] mask,
                                                     int width,
                                                     int height,
                                                     MotionZone zone,
                                                     int zoneCount,
                                                     double[] deviations) {
        boolean[] visited = new boolean[mask.length];
        // Cells are marked visited when enqueued, so each enters the queue at most once and a
        // grid-sized array suffices.
        int[] queue = new int[mask.length];
        RegionData best = RegionData.empty();
        int totalChanged = 0;
        for (boolean value : mask) {
            if (value) {
                totalChanged++;
            }
        }

        // Scanning in row-major order with a strict size comparison keeps the first-found region
        // on ties.
        for (int start = 0; start < mask.length; start++) {
            int startX = start % width;
            int startY = start / width;
            if (!mask[start] || visited[start] || !zone.includes(startX, startY, width, height)) {
                continue;
            }
            List<Integer> cells = new ArrayList<>();
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            visited[start] = true;
            double strength = 0.0;
            int minX = startX;
            int minY = startY;
            int maxX = startX;
            int maxY = startY;
            while (head < tail) {
                int index = queue[head++];
                cells.add(index);
                strength += deviations[index];
                int x = index % width;
                int y = index / width;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) {
                            continue;
                        }
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx < 0 || nx >= width || ny < 0 || ny >= height
                                || !zone.includes(nx, ny, width, height)) {
                            continue;
                        }
                        int next = ny * width + nx;
                        if (mask[next] && !visited[next]) {
                            visited[next] = true;
                            queue[tail++] = next;
                        }
                    }
                }
            }
            int boxWidth = maxX - minX + 1;
            int boxHeight = maxY - minY + 1;
            int boxArea = Math.max(1, boxWidth * boxHeight);
            // Box edges are normalized to 0..1; pixelFraction is cells over zone cells and
            // compactness is cells over box area. Example: 6 cells in a 3×4 box give compactness
            // 0.5.
            Region region = new Region(minX / (double) width, minY / (double) height,
                    (maxX + 1) / (double) width, (maxY + 1) / (double) height,
                    cells.size() / (double) Math.max(1, zoneCount),
                    cells.size() / (double) boxArea);
            if (cells.size() > best.size) {
                best = new RegionData(cells.size(), totalChanged, region,
                        cells.stream().mapToInt(Integer::intValue).toArray(), strength);
            }
        }
        // With no changed cells, an empty result still carries totalChanged for the motion
        // fraction.
        return best.size == 0
                ? new RegionData(0, totalChanged, Region.NONE, new int[0], 0.0)
                : best;
    }

    /**
     * Two regions are the same track when either box has at least 8% of its area inside the other,
     * or their centres lie within 0.18 normalized units.
     */
    private static boolean sameTrack(Region previous, Region current) {
        if (previous == null || previous.isEmpty() || current == null || current.isEmpty()) {
            return false;
        }
        double dx = previous.centerX() - current.centerX();
        double dy = previous.centerY() - current.centerY();
        double centreDistance = Math.sqrt(dx * dx + dy * dy);
        return previous.intersectionOverSelf(current) >= 0.08
                || current.intersectionOverSelf(previous) >= 0.08
                || centreDistance <= 0.18;
    }

    /**
     * Picks the single threat detection that best explains the changed region, or null.
     */
    private DetectedObject bestRelevantObject(Observation observation,
                                              List<DetectedObject> detections) {
        Region changedRegion = observation.region;
        DetectedObject best = null;
        for (DetectedObject candidate : detections) {
            String group = threatGroup(candidate.label);
            if (group.isEmpty()) {
                continue;
            }
            // Minimum confidence per group: 0.36 for people, 0.52 for animals, 0.55 for vehicles.
            double minimum = switch (group) {
                case "person" -> 0.36;
                case "animal" -> 0.52;
                default -> 0.55;
            };
            if (candidate.confidence < minimum) {
                continue;
            }
            double overlap = candidate.region.intersectionOverSelf(changedRegion);
            double containment = changedRegion.intersectionOverSelf(candidate.region);
            // A detection must overlap the changed region both ways (18% of its box inside, 8% of
            // the region inside it) unless novel foreground lies under its own box.
            if ((overlap < 0.18 || containment < 0.08)
                    && !localMotion(observation, candidate.region).hasNovelForeground()) {
                continue;
            }
            // Replaces the best when it is a person carrying this animal, or when this detection
            // is more confident and is not itself a person carrying the best.
            if (best == null
                    || (containsCarriedAnimal(best, candidate)
                    || !containsCarriedAnimal(candidate, best)
                    && candidate.confidence > best.confidence)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Keeps detections that are not explained away by moving background or by an overlapping
     * animal.
     */
    private List<DetectedObject> reliableDetections(Observation observation,
                                                    List<DetectedObject> detections) {
        List<DetectedObject> reliable = new ArrayList<>();
        for (DetectedObject candidate : detections) {
            LocalMotion local = localMotion(observation, candidate.region);
            // A detection below 0.80 confidence whose box is at least 65% dynamic cells, with no
            // novel foreground, is treated as moving background.
            if (candidate.confidence < 0.80 && local.explainedByWind()
                    && !local.hasNovelForeground()) {
                continue;
            }
            // A person detection largely overlapping a comparably confident
            // animal detection is dropped in favour of the animal.
            if ("person".equals(threatGroup(candidate.label))) {
                boolean carriedObject = false;
                for (DetectedObject other : detections) {
                    if ("animal".equals(threatGroup(other.label))
                            && other.confidence >= 0.52
                            && other.confidence >= candidate.confidence - 0.15
                            && Math.min(candidate.region.intersectionOverSelf(other.region),
                            other.region.intersectionOverSelf(candidate.region)) >= 0.45) {
                        carriedObject = true;
                        break;
                    }
                }
                if (carriedObject) {
                    continue;
                }
            }
            reliable.add(candidate);
        }
        return reliable;
    }

    /**
     * Counts grid cells whose centre lies inside the region (bounds inclusive), with how many are
     * dynamic and how many are foreground but not dynamic.
     */
    private LocalMotion localMotion(Observation observation, Region region) {
        // Any observation other than the latest one gets zero counts, so stale frames never show
        // local motion.
        if (observation != currentObservation || currentForeground == null
                || currentDynamic == null || region == null || region.isEmpty()) {
            return new LocalMotion(0, 0, 0);
        }
        int cells = 0;
        int dynamic = 0;
        int novel = 0;
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                double cellCenterX = (x + 0.5) / gridWidth;
                double cellCenterY = (y + 0.5) / gridHeight;
                if (cellCenterX < region.left || cellCenterX > region.right
                        || cellCenterY < region.top || cellCenterY > region.bottom) {
                    continue;
                }
                cells++;
                int index = y * gridWidth + x;
                if (currentDynamic[index]) {
                    dynamic++;
                }
                if (currentForeground[index] && !currentDynamic[index]) {
                    novel++;
                }
            }
        }
        return new LocalMotion(cells, dynamic, novel);
    }

    private static boolean containsCarriedAnimal(DetectedObject larger,
                                                 DetectedObject smaller) {
        // True when a person box is at least twice the animal's box and holds at least 80% of it.
        return "person".equals(threatGroup(larger.label))
                && "animal".equals(threatGroup(smaller.label))
                && larger.region.boxFraction() >= smaller.region.boxFraction() * 2.0
                && smaller.region.intersectionOverSelf(larger.region) >= 0.80;
    }

    private void clearLocalEvidence() {
        currentForeground = null;
        currentDynamic = null;
        currentObservation = null;
    }

    /**
     * Tracks the most confident person of at least 0.36 and returns it, or null when none was seen
     * or presence could not be confirmed in time.
     */
    private DetectedObject updatePersonPresence(Observation observation,
                                                List<DetectedObject> detections,
                                                long nowMs) {
        DetectedObject tracked = null;
        for (DetectedObject candidate : detections) {
            String group = threatGroup(candidate.label);
            if ("person".equals(group)
                    && candidate.confidence >= 0.36
                    && (tracked == null || candidate.confidence > tracked.confidence)) {
                tracked = candidate;
            }
        }
        if (tracked == null) {
            // Three consecutive frames without a person reset presence, including its active
            // state.
            personPresenceMisses++;
            if (personPresenceMisses >= 3) {
                resetPersonPresence();
            }
            return null;
        }
        // The person overlaps a candidate region both ways, or has novel foreground under its box.
        boolean overlapsRecentChange = observation.candidate
                && !observation.region.isEmpty()
                && (tracked.region.intersectionOverSelf(observation.region) >= 0.18
                && observation.region.intersectionOverSelf(tracked.region) >= 0.08
                || localMotion(observation, tracked.region).hasNovelForeground());
        // Each overlapping frame before confirmation pushes the confirmation deadline 5 seconds
        // forward.
        if (!personPresenceActive && overlapsRecentChange) {
            personPresenceCandidateUntilMs = nowMs + PERSON_PRESENCE_CONFIRMATION_WINDOW_MS;
        }
        // Without a recent overlap, an unconfirmed person is not tracked and its count restarts.
        if (!personPresenceActive && nowMs > personPresenceCandidateUntilMs) {
            personPresenceFrames = 0;
            personPresenceRegion = Region.NONE;
            personPresenceMisses = 0;
            return null;
        }
        if (sameTrack(personPresenceRegion, tracked.region)) {
            personPresenceFrames++;
        } else {
            personPresenceFrames = 1;
        }
        personPresenceRegion = tracked.region;
        personPresenceMisses = 0;
        // Example: a person at 0.45 confidence must match four frames on one track; at 0.70, two.
        int requiredFrames = tracked.confidence < 0.60 ? 4 : 2;
        if (personPresenceFrames >= requiredFrames) {
            personPresenceActive = true;
        }
        return tracked;
    }

    /**
     * Emits an alert unless the class is still cooling down, in which case it reports a suppressed
     * candidate.
     */
    private Decision visualDecision(Observation observation,
                                    String eventClass,
                                    String explanation,
                                    Region region,
                                    String label,
                                    double confidence,
                                    String reason,
                                    long nowMs,
                                    long cooldownMs) {
        if (!visualCooldownElapsed(eventClass, nowMs, cooldownMs)) {
            return new Decision(false, true, 0.0, observation.changedFraction,
                    eventClass, "Similar visual event ignored during cooldown", region,
                    label, "cooldown");
        }
        // Only emitted alerts start a new cooldown; suppressed ones do not extend it.
        lastAlertByClass.put(eventClass, nowMs);
        return new Decision(true, true, clamp01(confidence), observation.changedFraction,
                eventClass, explanation, region, label, reason);
    }

    /**
     * The cooldown is at least 15 seconds, and a clock that moved backwards allows an alert.
     * Example: an alert at 100000 ms with cooldownMs 5000 allows the next at 115000 ms.
     */
    private boolean visualCooldownElapsed(String eventClass, long nowMs, long cooldownMs) {
        long previous = lastAlertByClass.getOrDefault(eventClass, 0L);
        return previous == 0L || nowMs < previous
                || nowMs - previous >= Math.max(15_000L, cooldownMs);
    }

    private void resetPersonPresence() {
        personPresenceRegion = Region.NONE;
        personPresenceFrames = 0;
        personPresenceMisses = 0;
        personPresenceActive = false;
        personPresenceCandidateUntilMs = 0L;
    }

    /**
     * Maps labels case-insensitively to person, animal or vehicle; any other label returns an
     * empty string and is ignored by the relevance checks.
     */
    private static String threatGroup(String label) {
        return switch ((label == null ? "" : label).toLowerCase(Locale.ROOT)) {
            case "person" -> "person";
            case "cat", "dog", "bird", "horse", "sheep", "cow", "elephant",
                 "bear", "zebra", "giraffe" -> "animal";
            case "bicycle", "car", "motorcycle", "bus", "train", "truck", "boat" -> "vehicle";
            default -> "";
        };
    }

    private static Decision quiet(Observation observation,
                                  String explanation,
                                  String reason) {
        // A quiet decision keeps the observation's candidate flag and region but never alerts.
        return new Decision(false, observation.candidate, 0.0, observation.changedFraction,
                "", explanation, observation.region, "", reason);
    }

    private static void validate(float[] values, int width, int height) {
        if (values == null || width <= 0 || height <= 0 || values.length != width * height) {
            throw new IllegalArgumentException("A complete luminance grid is required");
        }
    }

    private static int clampSensitivity(int sensitivity) {
        return Math.max(1, Math.min(3, sensitivity));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Per-frame result of observe; ready is false while learning and on camera changes.
     */
    public record Observation(boolean ready,
                              boolean candidate,
                              boolean cameraChanged,
                              double confidence,
                              double changedFraction,
                              double dynamicFraction,
                              double structuralChangeFraction,
                              boolean lightingChange,
                              int persistentFrames,
                              Region region,
                              String explanation) {
        /**
         * True for a ready, non-camera-change candidate with a non-empty region, the frames where
         * recognition results can matter.
         */
        public boolean shouldClassify() {
            return ready && candidate && !cameraChanged && !region.isEmpty();
        }
    }

    /**
     * Cell counts under a detection box from the current frame's masks.
     */
    private record LocalMotion(int cells, int windCells, int novel) {
        boolean hasNovelForeground() {
            // Novel foreground needs at least 3 cells and 12% of the cells under the box; for 50
            // cells that is ceil(6) = 6.
            return cells > 0
                    && novel >= Math.max(3.0, Math.ceil(cells * 0.12));
        }

        boolean explainedByWind() {
            // At least 3 cells with 65% or more of them dynamic.
            return cells >= 3 && windCells / (double) cells >= 0.65;
        }
    }

    public record Decision(boolean alert,
                           boolean candidate,
                           double confidence,
                           double changedFraction,
                           String eventClass,
                           String explanation,
                           Region region,
                           String objectLabel,
                           String decisionReason) {
    }

    /**
     * Normalizes input: trimmed lower-case label, confidence clamped to 0..1, and a null region
     * replaced by NONE.
     */
    public record DetectedObject(String label, double confidence, Region region) {
        public DetectedObject {
            label = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
            confidence = clamp01(confidence);
            region = region == null ? Region.NONE : region;
        }
    }

    /**
     * Persistable learned state; arrays are copied on construction and on every read, so neither
     * side can change the other's data.
     */
    public record Snapshot(int width,
                           int height,
                           long observations,
                           float[] mean,
                           float[] variance) {
        public Snapshot {
            mean = mean == null ? new float[0] : mean.clone();
            variance = variance == null ? new float[0] : variance.clone();
        }

        @Override
        public float[] mean() { return mean.clone(); }

        @Override
        public float[] variance() { return variance.clone(); }
    }

    /**
     * Box in normalized frame coordinates, each value clamped to 0..1, plus the region's pixel
     * fraction and compactness.
     */
    public record Region(double left,
                         double top,
                         double right,
                         double bottom,
                         double pixelFraction,
                         double compactness) {
        public static final Region NONE = new Region(0, 0, 0, 0, 0, 0);

        public Region {
            left = clamp01(left);
            top = clamp01(top);
            right = clamp01(right);
            bottom = clamp01(bottom);
            pixelFraction = clamp01(pixelFraction);
            compactness = clamp01(compactness);
        }

        /**
         * Zero width or height counts as empty, so NONE is empty.
         */
        public boolean isEmpty() {
            return right <= left || bottom <= top;
        }

        public double width() { return Math.max(0.0, right - left); }
        public double height() { return Math.max(0.0, bottom - top); }
        public double boxFraction() { return width() * height(); }
        public double centerX() { return (left + right) * 0.5; }
        public double centerY() { return (top + bottom) * 0.5; }

        public boolean touchesEdge() {
            // Within 2.5% of any frame edge counts as touching it.
            double edge = 0.025;
            return left <= edge || top <= edge
                    || right >= 0.975 || bottom >= 0.975;
        }

        /**
         * Overlap area divided by this box's own area, so the result depends on which box calls
         * it. Example: a 0.2×0.2 box half covered by the other returns 0.5, whatever the other's
         * size.
         */
        public double intersectionOverSelf(Region other) {
            if (other == null || isEmpty() || other.isEmpty()) {
                return 0.0;
            }
            double overlapWidth = Math.max(0.0,
                    Math.min(right, other.right) - Math.max(left, other.left));
            double overlapHeight = Math.max(0.0,
                    Math.min(bottom, other.bottom) - Math.max(top, other.top));
            return overlapWidth * overlapHeight / Math.max(1e-6, boxFraction());
        }

        /**
         * Bounding box of both; pixelFraction and compactness take the larger value instead of
         * being recomputed.
         */
        public Region union(Region other) {
            if (other == null || other.isEmpty()) {
                return this;
            }
            if (isEmpty()) {
                return other;
            }
            return new Region(Math.min(left, other.left), Math.min(top, other.top),
                    Math.max(right, other.right), Math.max(bottom, other.bottom),
                    Math.max(pixelFraction, other.pixelFraction),
                    Math.max(compactness, other.compactness));
        }
    }

    /**
     * Largest region found: its cell count, all changed cells, its box, its cell indices and
     * summed deviation.
     */
    private record RegionData(int size,
                              int totalChanged,
                              Region region,
                              int[] cells,
                              double strength) {
        static RegionData empty() {
            return new RegionData(0, 0, Region.NONE, new int[0], 0.0);
        }
    }

    /**
     * Photometric comparison of a changed region; NONE is returned for an empty region and never
     * signals a lighting change.
     */
    private record PhotometricChange(double structuralFraction,
                                      double sceneCorrelation,
                                      double signCoherence,
                                      double clippedFraction) {
        private static final PhotometricChange NONE = new PhotometricChange(
                0.0, 0.0, 0.0, 0.0);
    }
}
