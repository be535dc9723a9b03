/*
 * Pure edge-gesture checks. shortTurn needs a positive dx above 1.5 × |dy| within 900 ms, plus
 * either 40 px, or 24 px inside 240 ms. A dx of 30 passes at 200 ms but fails at 300 ms.
 */
package io.github.torratia.applibrary;

final class NativeEdgeGate {
    static boolean isLastPage(int page, int pages) {
        return pages >= 1 && pages <= 64 && page == pages - 1;
    }

    static boolean isRightBoundary(int delta) {
        return delta < 0;
    }

    static boolean shortTurn(float dx, float dy, long ms) {
        return ms > 0L && ms <= 900L && dx > Math.abs(dy) * 1.5f && (
                dx >= 40f || ms <= 240L && dx >= 24f);
    }
}
