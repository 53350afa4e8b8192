/* Stand-in for MediaPipe (not served by the registries here): only the members this app calls. */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** An image handed to a MediaPipe task. */
public class MPImage implements AutoCloseable {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void close() {
    }
}
