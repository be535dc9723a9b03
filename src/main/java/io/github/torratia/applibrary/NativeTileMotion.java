/*
 * Slides folder tiles with the launcher's spring during a folder drag. create works only inside
 * the com.miui.home package and connects NativePageMotion there; it returns null otherwise, so
 * LibraryPage keeps its ViewPropertyAnimator. The launcher's spring moves TRANSLATION_X alone, so
 * shift takes only a move within the tile's row and answers false for any other, which then takes
 * the fallback animation.
 */
package io.github.torratia.applibrary;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.animation.PathInterpolator;

final class NativeTileMotion {
    private static final float RESPONSE = 0.3f;
    private final NativePageMotion motion;

    private NativeTileMotion(NativePageMotion motion) {
        this.motion = motion;
    }

    static NativeTileMotion create(Context host) {
        if (!"com.miui.home".equals(host.getPackageName())) return null;
        NativePageMotion motion = NativePageMotion.connect(host.getClassLoader());
        return motion == null ? null : new NativeTileMotion(motion);
    }

    /**
     * The landing curve that matches the spring: a quick start that settles without overshoot.
     */
    TimeInterpolator interpolator() {
        return new PathInterpolator(0.25f, 0.9f, 0.3f, 1f);
    }

    void stop(View tile) {
        motion.clean(tile);
    }

    boolean shift(View tile, float x, float y) {
        return y == tile.getTranslationY() && motion.move(tile, x, RESPONSE);
    }
}
