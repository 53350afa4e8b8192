/*
 * Maps an EXIF orientation tag to the rotation and horizontal mirroring needed to show the image
 * upright.
 */
package eu.jaldeza.security.sensor.net;

import android.media.ExifInterface;

final class ExifOrientation {
    private ExifOrientation() { }

    /**
     * Normal, undefined or unknown tags fall to the default, which is the identity transform.
     */
    static Transform fromTag(int orientation) {
        return switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> new Transform(90, false);
            case ExifInterface.ORIENTATION_ROTATE_180 -> new Transform(180, false);
            // A rotation of 270 degrees is expressed as -90.
            case ExifInterface.ORIENTATION_ROTATE_270 -> new Transform(-90, false);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> new Transform(0, true);
            case ExifInterface.ORIENTATION_TRANSPOSE -> new Transform(90, true);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> new Transform(180, true);
            case ExifInterface.ORIENTATION_TRANSVERSE -> new Transform(-90, true);
            default -> new Transform(0, false);
        };
    }

    record Transform(int rotationDegrees, boolean flipHorizontal) {
        /**
         * False only for the identity, letting callers skip transforming.
         */
        boolean required() {
            return rotationDegrees != 0 || flipHorizontal;
        }
    }
}
