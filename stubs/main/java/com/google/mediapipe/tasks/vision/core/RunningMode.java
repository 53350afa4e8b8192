/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.vision.core;

/** How a vision task is fed. */
public enum RunningMode { IMAGE }
