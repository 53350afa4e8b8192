/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

import java.util.List;

/** One detected box with its categories. */
public record Detection(List<Category> categories, RectF boundingBox) {
}
