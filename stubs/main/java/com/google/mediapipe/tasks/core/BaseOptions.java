/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.core;

/** Where a task finds its model. */
public record BaseOptions(String modelAssetPath) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String modelAssetPath;

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(modelAssetPath);
        }
    }
}
