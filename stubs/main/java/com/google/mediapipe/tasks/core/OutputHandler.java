/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.tasks.core;

/** Holds the result listener type of a task. */
public final class OutputHandler {
    private OutputHandler() {
    }

    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
