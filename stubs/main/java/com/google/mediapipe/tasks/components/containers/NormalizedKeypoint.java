/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.components.containers;

/** A point in 0..1 image coordinates. */
public record NormalizedKeypoint(float x, float y) {
}
