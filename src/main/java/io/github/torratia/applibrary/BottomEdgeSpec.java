/*
 * Computes a bottom fade length: half the fade height, capped at 64 dp plus any positive reserved
 * measure.
 */
package io.github.torratia.applibrary;

final class BottomEdgeSpec {
    private BottomEdgeSpec() {
    }

    static int fadeDistance(float density, int reservedMeasure, int fadeHeight) {
        return Math.min(
                Math.max(0, fadeHeight / 2),
                Math.round(density * 64f) + Math.max(0, reservedMeasure));
    }
}
