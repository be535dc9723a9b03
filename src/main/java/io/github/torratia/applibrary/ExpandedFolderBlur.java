/*
 * Drives the blur behind an expanded folder. apply first tries the launcher's own three-layer
 * blur, using reflection on a controller bound to surface. On any failure it switches to a
 * RenderEffect blur set on behind. progress is then called each animation frame with the current
 * value and direction, and feeds whichever path is active. Once a closing value at or below
 * BLUR_OFF arrives, progress calls reset and marks the blur settled, and later progress calls do
 * nothing until apply runs again.
 */
package io.github.torratia.applibrary;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class ExpandedFolderBlur {
    private final View surface;
    private final View behind;
    /**
     * The reflective controller and its paint method are both non-null only while the native path
     * is active, and clearNative nulls them together.
     */
    private Object controller;
    private Method paint;
    private Method clear;
    private boolean fallback;
    private boolean settled;
    /**
     * Last radius handed to behind, so frames with an unchanged radius skip setRenderEffect; -1
     * means no effect has been applied yet.
     */
    private int fallbackRadius = -1;

    ExpandedFolderBlur(View surface, View behind) {
        this.surface = surface;
        this.behind = behind;
    }

    void apply(float progress) {
        settled = false;
        surface.setAlpha(1.0f);
        surface.setVisibility(View.VISIBLE);
        try {
            // Without hardware acceleration this returns with neither path set up, so progress
            // calls do nothing until reset.
            if (!surface.isHardwareAccelerated()) return;
            ClassLoader loader = surface.getContext().getClassLoader();
            Class<?> contract = Class.forName("com.miui.home.common.utils.BlurUtilities", false, loader);
            if (!Boolean.TRUE.equals(contract.getMethod("isThreeLayerBlurSupported").invoke(null))) {
                // Thrown so that an unsupported device takes the same fallback route as a failed
                // reflective lookup.
                throw new IllegalStateException();
            }
            clear = contract.getMethod("clearAllBlur", View.class);
            Class<?> helper = Class.forName("com.miui.home.folder.blur.FolderClingBlurController",
                    false, loader);
            Constructor<?> create = helper.getDeclaredConstructor(View.class);
            create.setAccessible(true);
            paint = helper.getDeclaredMethod("setFolderClingBlur", boolean.class, float.class);
            paint.setAccessible(true);
            controller = create.newInstance(surface);
            paint.invoke(controller, true, progress);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Clears any partly set native blur before switching, so the native and fallback blurs
            // do not stack.
            clearNative();
            useFallback();
            updateFallback(progress);
        }
    }

    private void useFallback() {
        try {
            fallback = true;
            updateFallback(0f);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    void progress(float progress, boolean opening) {
        if (settled) return;
        if (!opening && progress <= FolderMotionMath.BLUR_OFF) {
            reset();
            settled = true;
            return;
        }
        if (controller == null || paint == null) {
            if (fallback) updateFallback(progress);
            return;
        }
        try {
            // While closing, surface fades with blurOpacity. For example, progress 0.15 gives a
            // unit value of 0.5, and so an opacity of 0.5.
            surface.setAlpha(opening ? 1f : FolderMotionMath.blurOpacity(progress));
            paint.invoke(controller, opening, progress);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            clearNative();
            // A native failure mid-animation hides surface and carries on with the fallback at the
            // same progress.
            surface.setVisibility(View.INVISIBLE);
            useFallback();
            updateFallback(progress);
        }
    }

    private void updateFallback(float progress) {
        // The radius grows linearly with progress and density, then is rounded and doubled:
        // progress 0.5 at density 2 gives 14, so 28.
        float radius = progress * 14f * surface.getResources().getDisplayMetrics().density;
        int rounded = Math.round(radius) * 2;
        if (rounded == fallbackRadius) return;
        behind.setRenderEffect(rounded == 0 ? null : RenderEffect.createBlurEffect(
                rounded, rounded, Shader.TileMode.CLAMP));
        fallbackRadius = rounded;
    }

    private void clearNative() {
        controller = null;
        paint = null;
        if (clear == null) return;
        try {
            // Errors are ignored, and clear is dropped either way, so it is invoked at most once
            // per apply.
            clear.invoke(null, surface);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        clear = null;
    }

    void reset() {
        surface.setAlpha(0f);
        clearNative();
        surface.setVisibility(View.INVISIBLE);
        if (fallback) {
            behind.setRenderEffect(null);
            fallback = false;
            fallbackRadius = -1;
        }
    }
}
