/*
 * Drives the library page's progress driver with the launcher's own spring. connect resolves the
 * launcher's FolmeAnimation with its AnimState, AnimConfig and AnimSpecialConfig, Folme.clean and
 * ViewProperty.TRANSLATION_X from the launcher's class loader, and returns null when any is
 * missing, so LibraryModule keeps its ValueAnimator. move builds a state holding TRANSLATION_X at
 * the target, eases it by a spring of the given response and starts it; start does so for the
 * driver with a response that shortens as the release speed grows. Nothing here throws: a failed
 * step gives false or does nothing.
 */
package io.github.torratia.applibrary;

import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class NativePageMotion {
    private static final int SPRING = -2;
    private static final float DAMPING = 0.95f;

    private final Constructor<?> animation, state, config, special;
    private final Method add, ease, start, clean;
    private final Object xProperty;
    private View driver;

    static NativePageMotion connect(ClassLoader loader) {
        try {
            return new NativePageMotion(loader);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            Log.i(LibraryModule.TAG, "Native page motion unavailable: "
                    + failure.getClass().getSimpleName());
            return null;
        }
    }

    private NativePageMotion(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> folmeAnimation = load(loader, "com.miui.home.folder.FolmeAnimation");
        Class<?> animState = load(loader, "miuix.animation.controller.AnimState");
        Class<?> animConfig = load(loader, "miuix.animation.base.AnimConfig");
        Class<?> animSpecial = load(loader, "miuix.animation.base.AnimSpecialConfig");
        animation = folmeAnimation.getDeclaredConstructor(
                View.class, animState, animConfig, animSpecial);
        animation.setAccessible(true);
        state = animState.getConstructor();
        config = animConfig.getConstructor();
        special = animSpecial.getConstructor();
        add = animState.getMethod("add", Object.class, double.class);
        ease = animConfig.getMethod("setEase", int.class, float[].class);
        start = folmeAnimation.getDeclaredMethod("start");
        start.setAccessible(true);
        clean = load(loader, "miuix.animation.Folme").getMethod("clean", View.class);
        xProperty = load(loader, "miuix.animation.property.ViewProperty")
                .getField("TRANSLATION_X").get(null);
    }

    /**
     * The response falls from 0.42 s at rest to 0.3 s at 6000 px/s and above; a release at
     * 3000 px/s gives 0.36 s.
     */
    boolean start(View driver, float targetPx, float startSpeed) {
        stop();
        float response = 0.42f - 0.12f * Math.min(1f, Math.max(0f, startSpeed) / 6000f);
        if (!move(driver, targetPx, response)) return false;
        this.driver = driver;
        return true;
    }

    void stop() {
        if (driver != null) clean(driver);
        driver = null;
    }

    boolean move(View view, float targetPx, float response) {
        try {
            Object to = state.newInstance();
            add.invoke(to, xProperty, (double) targetPx);
            Object spring = config.newInstance();
            ease.invoke(spring, SPRING, new float[]{DAMPING, response});
            start.invoke(animation.newInstance(view, to, spring, special.newInstance()));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    void clean(View view) {
        try {
            clean.invoke(null, view);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    private static Class<?> load(ClassLoader loader, String name) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }
}
