/*
 * Wraps a MediaPipe object detector loaded from a bundled model and turns its detections on a
 * bitmap into labelled regions, with box edges given as fractions of the image size.
 * ensureDetector builds the detector at most once, on the first warmUp or recognize call, and
 * never retries after a failed attempt; close stops all later use. Failures are not thrown to
 * callers: recognize returns an empty list and reports the failure through the status string.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult;

import eu.jaldeza.security.detection.VisualMotionDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs an on-device object detector on bitmaps. */
public final class VisualObjectRecognizer implements AutoCloseable {
    private static final String MODEL = "efficientdet_lite0_int8.tflite";

    private final Context context;
    private ObjectDetector detector;
    private boolean initializationAttempted;
    private boolean closed;
    /**
     * Volatile because status() reads it without the lock, while synchronized methods write it.
     */
    private volatile String status = "Object recognition has not started";

    public VisualObjectRecognizer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lets a caller pay the model-loading cost before the first frame arrives.
     */
    public synchronized void warmUp() {
        ensureDetector();
    }

    public synchronized List<VisualMotionDetector.DetectedObject> recognize(Bitmap source) {
        if (source == null || source.isRecycled() || !ensureDetector()) {
            return Collections.emptyList();
        }
        Bitmap copy = null;
        try {
            // Detection runs on a private ARGB_8888 copy, so the caller's bitmap is only read.
            copy = source.copy(Bitmap.Config.ARGB_8888, false);
            if (copy == null) throw new IllegalStateException("Object recognition frame could not be copied");
            MPImage image = new BitmapImageBuilder(copy).build();
            try {
                ObjectDetectorResult result = detector.detect(image);
                List<VisualMotionDetector.DetectedObject> objects = new ArrayList<>();
                for (Detection detection : result.detections()) {
                    if (detection.categories().isEmpty()) continue;
                    RectF box = detection.boundingBox();
                    // Box edges are divided by the copy's size, e.g. a left edge at 120 px on a
                    // 480 px wide image becomes 0.25.
                    VisualMotionDetector.Region region = new VisualMotionDetector.Region(
                            box.left / copy.getWidth(),
                            box.top / copy.getHeight(),
                            box.right / copy.getWidth(),
                            box.bottom / copy.getHeight(),
                            0.0,
                            1.0);
                    // Each category becomes its own entry sharing one region, so a detection with
                    // two labels adds two objects.
                    for (Category category : detection.categories()) {
                        objects.add(new VisualMotionDetector.DetectedObject(
                                category.categoryName(),
                                category.score(),
                                region));
                    }
                }
                status = "Object recognition active";
                return objects;
            } finally {
                image.close();
            }
        } catch (Throwable error) {
            // Any Throwable is turned into the status text, and the detector is kept for the next
            // call.
            status = "Object recognition unavailable: " + safeMessage(error);
            return Collections.emptyList();
        } finally {
            // The inner finally has already closed the image, so the copy is recycled only after
            // MediaPipe is done with it.
            if (copy != null && !copy.isRecycled()) copy.recycle();
        }
    }

    public String status() {
        return status;
    }

    public synchronized boolean available() {
        return detector != null;
    }

    /**
     * Only called under the instance lock; once closed, or after a failed first attempt, it always
     * returns false.
     */
    private boolean ensureDetector() {
        if (closed) return false;
        if (detector != null) return true;
        if (initializationAttempted) return false;
        initializationAttempted = true;
        try {
            BaseOptions options = BaseOptions.builder()
                    .setModelAssetPath(MODEL)
                    .build();
            // Detections scoring under 0.25 are dropped and at most 8 are returned; IMAGE mode
            // makes detect a synchronous per-image call.
            ObjectDetector.ObjectDetectorOptions detectorOptions =
                    ObjectDetector.ObjectDetectorOptions.builder()
                            .setBaseOptions(options)
                            .setRunningMode(RunningMode.IMAGE)
                            .setScoreThreshold(0.25f)
                            .setMaxResults(8)
                            .build();
            detector = ObjectDetector.createFromOptions(context, detectorOptions);
            status = "Object recognition active";
            return true;
        } catch (Throwable error) {
            status = "Object recognition unavailable: " + safeMessage(error);
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // Setting closed first keeps ensureDetector from building a new detector afterwards.
        closed = true;
        if (detector != null) detector.close();
        detector = null;
    }

    private static String safeMessage(Throwable error) {
        // Falls back to the simple class name when the message is null or blank, e.g. a
        // NullPointerException without a message is reported as NullPointerException.
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }
}
