/*
 * Maps a transition progress, clamped to [0, 1], to horizontal offsets for two side-by-side pages.
 * Home slides from 0 to -stageSize while library slides from stageSize to 0, and the chrome fades
 * out along the way.
 */
package io.github.torratia.applibrary;

final class AdjacentTransition {
    static float clamp(float progress) {
        return Math.max(0f, Math.min(progress, 1f));
    }

    static float shift(int stageSize, float progress) {
        return stageSize * clamp(progress);
    }

    static float home(int stageSize, float progress) {
        return -shift(stageSize, progress);
    }

    static float library(int stageSize, float progress) {
        return stageSize - shift(stageSize, progress);
    }

    static float initialProgress(int stageSize, int swipeDistance) {
        // A swipe that has already moved gives the starting progress; e.g. 150 px on a 1000 px
        // stage gives 0.15, capped at 0.20, and 0 when the stage has no size.
        return stageSize > 0 ? Math.min(0.20f, clamp((float) swipeDistance / stageSize)) : 0f;
    }

    // Smoothstep fade-out of the chrome between 8% and 61% of the transition.
    static float chromeAlpha(float progress) {
        float local = clamp((progress - 0.08f) / 0.53f);
        float smooth = local * local * (3f - 2f * local);
        return 1f - smooth;
    }
}
