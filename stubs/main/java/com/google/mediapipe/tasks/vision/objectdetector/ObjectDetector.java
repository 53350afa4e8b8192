/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
// There is no MediaPipe model runtime on this host, so the detector declines to start: callers see
// the same failure as a phone whose model cannot be loaded.
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

/** An on-device object detector. */
public final class ObjectDetector implements AutoCloseable {
    private ObjectDetector() {
    }

    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        throw new IllegalStateException("MediaPipe runtime is not available for " + options.baseOptions().modelAssetPath());
    }

    public ObjectDetectorResult detect(MPImage image) {
        throw new IllegalStateException("MediaPipe runtime is not available");
    }

    @Override
    public void close() {
    }

    public record ObjectDetectorOptions(BaseOptions baseOptions, RunningMode runningMode, float scoreThreshold, int maxResults) {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private float scoreThreshold;
            private int maxResults = -1;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                this.runningMode = runningMode;
                return this;
            }

            public Builder setScoreThreshold(float scoreThreshold) {
                this.scoreThreshold = scoreThreshold;
                return this;
            }

            public Builder setMaxResults(int maxResults) {
                this.maxResults = maxResults;
                return this;
            }

            public ObjectDetectorOptions build() {
                return new ObjectDetectorOptions(baseOptions, runningMode, scoreThreshold, maxResults);
            }
        }
    }
}
