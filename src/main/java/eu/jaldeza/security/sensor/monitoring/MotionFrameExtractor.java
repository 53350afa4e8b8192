package eu.jaldeza.security.sensor.monitoring;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Converts a camera frame to a small greyscale feature vector. */
public final class MotionFrameExtractor {
    public static final int WIDTH = 16;
    public static final int HEIGHT = 12;

    /**
     * Produces 192 values, row-major across 16 columns and 12 rows, each in 0 to 1.
     */
    public float[] extract(File imageFile) {
        Bitmap decoded = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (decoded == null) throw new IllegalStateException("Camera frame could not be decoded");
        float[] result = extract(decoded);
        decoded.recycle();
        return result;
    }

    /** The same values from a bitmap that stays the caller's: it is not recycled here. */
    public float[] extract(Bitmap source) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, WIDTH, HEIGHT, true);
        float[] result = new float[WIDTH * HEIGHT];
        int[] pixels = new int[result.length];
        scaled.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        // createScaledBitmap may return the same bitmap, so only a new one is recycled.
        if (scaled != source) scaled.recycle();
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            // Rec. 709 luma weights on the red, green and blue bytes; pure white gives 1.0 and
            // alpha is ignored.
            result[index] = (float) ((((pixel >> 16) & 0xFF) * 0.2126d
                    + ((pixel >> 8) & 0xFF) * 0.7152d
                    + (pixel & 0xFF) * 0.0722d) / 255.0d);
        }
        return result;
    }
}
