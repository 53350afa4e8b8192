/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.vision.imagesegmenter;

/** The result type a segmenter listener receives. */
public final class ImageSegmenterResult {
}
