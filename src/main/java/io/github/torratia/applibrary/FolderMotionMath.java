/*
 * Easing and timing curves for folder open and close; each clamps its input to 0..1 through unit,
 * so out-of-range progress yields the end values.
 */
package io.github.torratia.applibrary;

final class FolderMotionMath {
    static final float BLUR_OFF = 0.04f;

    static float blurOpacity(float progress) {
        float value = unit((progress - BLUR_OFF) / 0.22f);
        // Smoothstep over 0.04 to 0.26: opacity is 0 up to BLUR_OFF and 1 from 0.26 onward.
        return value * value * (3f - 2f * value);
    }

    static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    static float mix(float start, float end, float value) {
        return start + (end - start) * value;
    }

    static float fallback(float value) {
        double x = unit(value) * 8.0;
        // Normalized so that fallback(0) is 0 and fallback(1) is 1.
        return (float) ((1.0 - (x + 1.0) * Math.exp(-x)) / (1.0 - 9.0 * Math.exp(-8.0)));
    }

    static float rowAlpha(float progress, int row, boolean opening) {
        // Rows fade in staggered, with the delay capped at row 4; when opening, row 2 starts at
        // 0.21 and is fully visible at 0.69.
        float delay = opening
                ? 0.08f + Math.min(4, row) * 0.065f
                : 0.12f + Math.min(4, row) * 0.040f;
        return unit((progress - delay) / 0.48f);
    }

    static float labels(float progress) {
        return unit((progress - 0.12f) / 0.58f);
    }

    static float closingBlur(float progress) {
        return (float) Math.pow(unit(progress), 1.3);
    }

    static float blur(float progress) {
        return fallback(unit(progress / 0.83f));
    }
}
