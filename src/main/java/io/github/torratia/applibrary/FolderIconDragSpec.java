/*
 * Pure helpers for dragging within the folder grid: slot maps a touch point to an item index, and
 * moved tells whether a drag has passed the touch slop.
 */
package io.github.torratia.applibrary;

final class FolderIconDragSpec {
    static final int REORDER_DELAY_MS = 300;

    private FolderIconDragSpec() {
    }

    static int slot(float x, float y, int width, int height, int cell, int columns, int count,
                    boolean nearest) {
        if (x < 0 || y < 0 || width < 1 || cell < 1 || columns < 1 || count < 1
                || x >= width || y >= height) return -1;
        // Columns split the width evenly, so width 300 with 3 columns puts x 250 in column 2; min
        // keeps the column in range.
        int column = Math.min(columns - 1, (int) (x * columns / width));
        int index = (int) (y / cell) * columns + column;
        if (index < count) return index;
        // Points past the last item give -1, or the last index when nearest is set.
        return nearest ? count - 1 : -1;
    }

    static boolean moved(float x, float y, float startX, float startY, int slop) {
        float dx = x - startX;
        float dy = y - startY;
        return dx * dx + dy * dy > slop * slop;
    }
}
