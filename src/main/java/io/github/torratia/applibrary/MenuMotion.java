/*
 * Maps a menu visibility fraction to animation values, clamping each into 0..1. step quantises the
 * fraction into STEPS levels, e.g. 0.43 gives round(8.6) = 9. Icons fade in between 0.05 and 0.8,
 * and the search hint is gone by one third.
 */
package io.github.torratia.applibrary;

final class MenuMotion {
    static final int STEPS = 20;

    private MenuMotion() {
    }

    static int step(float visibility) {
        return Math.round(clamp(visibility) * STEPS);
    }

    static float iconAlpha(float visibility) {
        return clamp((visibility - .05f) / .75f);
    }

    static boolean suppressHomeChrome(float visibility) {
        return visibility >= .12f;
    }

    static float searchHintAlpha(float visibility) {
        return 1f - clamp(visibility * 3f);
    }

    static long duration(boolean opening) {
        return opening ? 200L : 150L;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
