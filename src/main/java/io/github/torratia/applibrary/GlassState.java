/*
 * Mutable record of the glass calls seen during one traced draw, filled by FolderRenderTrace and
 * checked through ready().
 */
package io.github.torratia.applibrary;

/** Compact glass description copied from the real large folder. */
final class GlassState {
    int viewMode;
    int backgroundMode;
    /**
     * -1 means no fill was recorded for the draw.
     */
    int fillAlpha = -1;
    /**
     * Counts every setter call with arguments that reached the traced tile.
     */
    int calls;
    boolean stroke;
    boolean blend;
    boolean mix;

    /** Backdrop blur alone does not permit removing the tile's opaque fill. */
    boolean ready() { return stroke && (backgroundMode > 0 || viewMode > 0 && blend); }

    /** Remove only the duplicate top layer after native glass is confirmed. */
    int fillAlpha(int authored) { return ready() ? 0 : authored; }
}
