/*
 * Names the image regions used to decide whether a position counts.
 */
package eu.jaldeza.security.detection;

import java.util.Locale;

public enum MotionZone {
    ALL, CENTER, LEFT, RIGHT;

    /**
     * Null becomes ALL, and unknown names fall back to ALL through the caught exception.
     */
    public static MotionZone from(String name) {
        try {
            return valueOf(name == null ? "ALL" : name.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return ALL;
        }
    }

    public boolean includes(int x, int y, int width, int height) {
        switch (this) {
            // LEFT and RIGHT each cover two thirds of the width and overlap in the middle third.
            // For width 300, LEFT is x < 200 and RIGHT is x >= 100; y is ignored.
            case LEFT:
                return x < width * 2 / 3;
            case RIGHT:
                return x >= width / 3;
            // CENTER trims a quarter of the width from each side and a fifth of the height from
            // the top and bottom.
            case CENTER:
                return x >= width / 4 && x < width - width / 4
                        && y >= height / 5 && y < height - height / 5;
            default:
                return true;
        }
    }
}
