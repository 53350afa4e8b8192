/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import com.google.mediapipe.tasks.core.BaseOptions;

/** Options of the interactive segmenter; AutoValue_InteractiveSegmenterOptions holds the value. */
public abstract class InteractiveSegmenterOptions {
    public abstract BaseOptions baseOptions();

    public abstract static class Builder {
        public abstract Builder setBaseOptions(BaseOptions baseOptions);

        public abstract InteractiveSegmenterOptions build();
    }
}
