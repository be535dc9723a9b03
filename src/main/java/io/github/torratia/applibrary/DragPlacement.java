/*
 * Pure math for dragging an item among ordered slots. It works out where each item shows while one
 * is dragged and the squared gap from the pointer to a slot's rectangle. It also decides whether a
 * current target is still close enough to keep, and how far to auto-scroll near the edges.
 */
package io.github.torratia.applibrary;

final class DragPlacement {
    private DragPlacement() {
    }

    /**
     * E.g. dragging slot 2 to 5 shows item 2 at slot 5 and items 3 to 5 one slot earlier. Dragging
     * 5 to 2 shifts items 2 to 4 one slot later. A negative slot means no drag.
     */
    static int previewSlot(int logicalIndex, int fromSlot, int toSlot) {
        if (fromSlot < 0 || toSlot < 0 || fromSlot == toSlot) {
            return logicalIndex;
        }
        if (logicalIndex == fromSlot) {
            return toSlot;
        }
        if (fromSlot < toSlot && logicalIndex > fromSlot && logicalIndex <= toSlot) {
            return logicalIndex - 1;
        }
        if (fromSlot > toSlot && logicalIndex >= toSlot && logicalIndex < fromSlot) {
            return logicalIndex + 1;
        }
        return logicalIndex;
    }

    // Squared distance from a point to a rectangle; zero when the point lies inside.
    static float distance(float x, float y, float left, float top, float right, float bottom) {
        float dx = Math.max(0f, Math.max(left - x, x - right));
        float dy = Math.max(0f, Math.max(top - y, y - bottom));
        return dx * dx + dy * dy;
    }

    static boolean keepTarget(float candidateDistanceSquare,
                              float farthestDistanceSquare,
                              int hysteresisPx) {
        if (!Float.isFinite(candidateDistanceSquare) || !Float.isFinite(farthestDistanceSquare)) {
            return false;
        }
        // Real distances are compared, not squares, so the hysteresis is in pixels; a negative
        // value counts as 0.
        return Math.sqrt(candidateDistanceSquare)
                <= Math.sqrt(farthestDistanceSquare) + Math.max(0, hysteresisPx);
    }

    /**
     * The edge zone is a third of the height, capped at maxZone. E.g. top 0, bottom 900, maxZone
     * 120, maxStep 40 and y 60 give intensity 0.5 and a step of round(0.25*40) = 10, returned as
     * -10 to scroll up.
     */
    static int autoScroll(float y, int top, int bottom, int maxZone, int maxStep) {
        if (bottom <= top || maxZone <= 0 || maxStep <= 0) {
            return 0;
        }
        int zone = Math.min(maxZone, Math.max(1, (bottom - top) / 3));
        if (y < top + zone) {
            return -step((top + zone - y) / zone, maxStep);
        }
        if (y > bottom - zone) {
            return step((y - bottom + zone) / zone, maxStep);
        }
        return 0;
    }

    /**
     * Quadratic ease with at least 1 px inside a zone; a pointer past the edge has intensity above
     * 1, which is clamped to a full maxStep.
     */
    private static int step(float intensity, int maxStep) {
        float value = Math.min(1f, intensity);
        return Math.max(1, Math.round(value * value * maxStep));
    }
}
