package eu.jaldeza.security.detection;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VisualMotionDetectorTest {
    private static final int W = 16;
    private static final int H = 12;

    /** M3: a dog carried inside a larger person box is reported as the animal, whichever detection comes first. */
    @Test public void personBoxGivesWayToTheAnimalItContains() {
        VisualMotionDetector.DetectedObject dog = new VisualMotionDetector.DetectedObject("dog", 0.7,
                new VisualMotionDetector.Region(0.36, 0.32, 0.64, 0.76, 0.12, 0.8));
        VisualMotionDetector.DetectedObject person = new VisualMotionDetector.DetectedObject("person", 0.9,
                new VisualMotionDetector.Region(0.2, 0.1, 0.8, 0.95, 0.5, 0.8));
        assertEquals("dog", recognized(List.of(dog, person)));
        assertEquals("dog", recognized(List.of(person, dog)));
    }

    /** Learns a flat grey view, then shows a bright block in the middle and decides with the given detections. */
    private static String recognized(List<VisualMotionDetector.DetectedObject> detections) {
        VisualMotionDetector detector = new VisualMotionDetector();
        float[] background = new float[W * H];
        Arrays.fill(background, 0.3f);
        for (int i = 0; i <= 80; i++) detector.observe(background, W, H, MotionZone.ALL, 2);
        float[] block = background.clone();
        for (int y = 4; y < 9; y++) for (int x = 6; x < 10; x++) block[y * W + x] = 0.9f;
        VisualMotionDetector.Decision decision = null;
        for (int frame = 0; frame < 4 && (decision == null || !decision.alert()); frame++) {
            decision = detector.decide(detector.observe(block, W, H, MotionZone.ALL, 2), detections, 1_000L * frame, 0L);
        }
        assertEquals("animal_detected", decision.eventClass());
        return decision.objectLabel();
    }
}
