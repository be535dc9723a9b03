/*
 * Where the workspace's scroll-anchored page indicator stands while the home views drift. The
 * indicator is a child of the workspace, so it moves with the workspace's drift; translating it by
 * the page's rest scroll less that drift keeps it in place on screen while it fades. For example,
 * restX 2160 and a drift of -540 give 2700.
 */
package io.github.torratia.applibrary;

final class PageIndicatorPosition {
    static float duringTransition(int restX, float drift) {
        return restX - drift;
    }
}
