/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;

import java.util.List;

/** A drawn stroke; AutoValue_Stroke holds the value. */
public abstract class Stroke {
    public enum BrushMode { FOREGROUND, BACKGROUND }

    public abstract BrushMode brushMode();

    public abstract List<NormalizedKeypoint> points();

    public abstract boolean completed();

    public abstract static class Builder {
        public abstract Builder setBrushMode(BrushMode brushMode);

        public abstract Builder setPoints(List<NormalizedKeypoint> points);

        public abstract Builder setCompleted(boolean completed);

        public abstract Stroke build();
    }
}
