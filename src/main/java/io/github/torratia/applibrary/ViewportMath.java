/*
 * Integer helpers for a list viewport and its letter rail, clamped so results never go negative.
 */
package io.github.torratia.applibrary;

final class ViewportMath {
    private ViewportMath() {}

    /**
     * Overrun of visibleBottom plus minimumGap past listHeight, e.g. 1000, 980, 40 gives 20.
     */
    static int bottomOverlap(int listHeight, int visibleBottom, int minimumGap) {
        return minimumGap <= 0 ? 0 : Math.max(0, visibleBottom - listHeight + minimumGap);
    }

    static int visibleHeight(int listHeight, int bottomOverlap) {
        return Math.max(0, listHeight - Math.max(0, bottomOverlap));
    }

    static char railMark(char mark, int index, int count) {
        // Odd, non-final marks other than 'A' and '#' are shown as a bullet.
        return index % 2 != 0 && index != count - 1 && mark != 'A' && mark != '#'
                ? '•' : mark;
    }

    /**
     * Maps y proportionally into 0..count-1; height below 1 counts as 1.
     */
    static int indexAt(float y, int top, int height, int count) {
        if (count <= 0) return -1;
        return Math.min(count - 1, Math.max(0, (int) ((y - top) * count / Math.max(1, height))));
    }
}
