/*
 * Pure checks for a rightward swipe: where it may start, when it becomes a drag and whether its
 * release opens.
 */
package io.github.torratia.applibrary;

/** Pure horizontal-swipe decisions. */
final class GestureGate {
    /** Whether the touch starts in the middle-right strip of the view. */
    static boolean zone(float x, float y, int width, int height, float unused) {
        return width > 0 && height > 0 && x >= width * 0.52f
            && x <= width * 0.80f && y > height * 0.26f && y < height * 0.74f;
    }

    /**
     * Arms once the rightward travel is at least 11 touch slops and more than 1.55 times the
     * vertical travel.
     */
    static boolean arm(float dx, float dy, float slop) {
        return dx >= slop * 11f && dx > dy * 1.55f;
    }

    /**
     * Opens only for a press duration from 0 to 1050 and a rightward move of at least 54 slops
     * that is more than 1.55 times the absolute vertical move; with an 8 px slop that is 432 px.
     */
    static boolean opens(float startX, float startY, float endX, float endY,
            long pressDuration, float slop) {
        return pressDuration >= 0L && pressDuration <= 1_050L
            && endX - startX >= slop * 54f
            && endX - startX > Math.abs(endY - startY) * 1.55f;
    }
}
