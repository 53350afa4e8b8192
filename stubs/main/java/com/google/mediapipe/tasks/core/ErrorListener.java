/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.core;

/** Receives a task's errors. */
public interface ErrorListener {
    void onError(RuntimeException error);
}
