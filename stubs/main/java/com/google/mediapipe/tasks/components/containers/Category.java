/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.components.containers;

/** One label with its score. */
public record Category(String categoryName, float score) {
}
