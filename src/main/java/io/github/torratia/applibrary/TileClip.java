/*
 * Classifies a tile span against a viewport as OUTSIDE, PARTIAL or FULL; ends are exclusive, so
 * touching edges or empty spans count as outside.
 */
package io.github.torratia.applibrary;

final class TileClip {
    static final int OUTSIDE = 0;
    static final int PARTIAL = 1;
    static final int FULL = 2;

    static int classify(int start, int end, int viewportStart, int viewportEnd) {
        if (end <= start || viewportEnd <= viewportStart
                || end <= viewportStart || start >= viewportEnd) return OUTSIDE;
        if (start >= viewportStart && end <= viewportEnd) return FULL;
        return PARTIAL;
    }
}
