/*
 * Reuses the launcher's folder animation controller to drive a spring on a pane's horizontal
 * translation. create works only inside the com.miui.home package; it builds a profile object of
 * the controller class the launcher already uses, or, if none exists, one chosen by OS checks. The
 * profile is initialised with initAnimRate and a column count of 3, and the Folme constructors and
 * methods are cached alongside it. animate asks the profile for an open or close response and
 * builds a state holding TRANSLATION_X at UNIT or 0. It sets the ease from the profile's damping
 * and that response, then starts the animation. clean passes the pane to Folme.clean.
 */
package io.github.torratia.applibrary;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class NativeFolderMotion {
    static final float UNIT = 1024f;
    private static final int VELOCITY = -2;

    private final Object profile;
    private final Constructor<?> animation, state, config, special;
    private final Field damping;
    private final Method openResponse, closeResponse, add, ease, start, clean;
    private final Object xProperty;

    /**
     * Returns null outside the launcher package or when any reflective step fails, logging only
     * the failure's class name, so callers must handle null.
     */
    static NativeFolderMotion create(Context host) {
        if (!"com.miui.home".equals(host.getPackageName())) return null;
        try {
            return new NativeFolderMotion(host);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            Log.i("HyperOSAppLibrary", "Native folder motion unavailable: "
                    + failure.getClass().getSimpleName());
            return null;
        }
    }

    private NativeFolderMotion(Context host) throws ReflectiveOperationException {
        ClassLoader loader = host.getClassLoader();
        Class<?> launcher = load(loader, "com.miui.home.launcher.BaseLauncher");
        Class<?> folder = load(loader, "com.miui.home.folder.Folder");
        Class<?> base = load(loader, "com.miui.home.folder.FolderAnimController");
        Object folderManager = launcher.getMethod("getFolderManager").invoke(host);
        // Later Folder methods and the launcher field are read from this object, so anything else
        // is rejected up front.
        if (!folder.isInstance(folderManager)) throw new IllegalStateException("folder manager");
        Object existing = folder.getMethod("getFolderAnimController").invoke(folderManager);
        Object platformLauncher = declaredField(folder, "launcher").get(folderManager);
        Class<?> spiLauncher = load(loader, "com.miui.home.temp_business_api.ILauncher");
        // Prefers the runtime class of the live controller so that the profile behaves like the
        // one in use.
        Class<?> implementation = existing == null ? base : existing.getClass();
        if (existing == null) {
            Class<?> deviceConfigs = load(loader, "com.miui.home.common.device.DeviceConfigs");
            Class<?> osVersion = load(loader, "com.miui.home.common.utils.HyperOsVersionUtils");
            // The base class is used only when both isBeteOs and atLeastHyperOs2 are true;
            // otherwise FolderAnimControllerPre is used.
            boolean hyperOs2 = deviceConfigs.getField("isBeteOs").getBoolean(null)
                    && Boolean.TRUE.equals(osVersion.getMethod("atLeastHyperOs2").invoke(null));
            implementation = hyperOs2 ? base : load(loader, "com.miui.home.folder.FolderAnimControllerPre");
        }
        // Builds a new instance rather than using the existing controller, passing the same folder
        // manager and that manager's launcher field.
        Constructor<?> constructor = implementation.getDeclaredConstructor(folder, spiLauncher);
        constructor.setAccessible(true);
        profile = constructor.newInstance(folderManager, platformLauncher);
        method(base, "initAnimRate").invoke(profile);
        declaredField(base, "mFolderColumnCount").setInt(profile, 3);
        // Only the field is kept; its value is read from the profile on every animate call.
        damping = declaredField(base, "DAMPING_NORMAL");
        openResponse = method(base, "getPreViewOpenResponse", int.class);
        closeResponse = method(base, "getClosePreviewResponse");

        Class<?> folmeAnimation = load(loader, "com.miui.home.folder.FolmeAnimation");
        Class<?> animState = load(loader, "miuix.animation.controller.AnimState");
        Class<?> animConfig = load(loader, "miuix.animation.base.AnimConfig");
        Class<?> special = load(loader, "miuix.animation.base.AnimSpecialConfig");
        animation = folmeAnimation.getDeclaredConstructor(View.class, animState, animConfig, special);
        animation.setAccessible(true);
        state = animState.getConstructor();
        config = animConfig.getConstructor();
        this.special = special.getConstructor();
        add = animState.getMethod("add", Object.class, double.class);
        ease = animConfig.getMethod("setEase", int.class, float[].class);
        start = method(folmeAnimation, "start");
        clean = load(loader, "miuix.animation.Folme").getMethod("clean", View.class);
        xProperty = load(loader, "miuix.animation.property.ViewProperty")
                .getField("TRANSLATION_X").get(null);
    }

    /**
     * Creates fresh state, config and special objects per call. page matters only when opening.
     * Returns false without starting anything if the response is not a finite positive number, or
     * if any reflective step fails.
     */
    boolean animate(View pane, int page, boolean opening) {
        try {
            Object from = state.newInstance();
            Object animConfig = config.newInstance();
            Object spring = special.newInstance();
            float response = ((Number) (opening
                    ? openResponse.invoke(profile, page) : closeResponse.invoke(profile)))
                    .floatValue();
            // For example, a response of 0 or NaN ends here with false.
            if (!Float.isFinite(response) || response <= 0f) return false;
            add.invoke(from, xProperty, opening ? (double) UNIT : 0d);
            // The ease array is {damping, response}, both read from the profile.
            ease.invoke(animConfig, VELOCITY, new float[]{damping.getFloat(profile), response});
            start.invoke(animation.newInstance(pane, from, animConfig, spring));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    void clean(View pane) {
        try {
            clean.invoke(null, pane);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    private static Class<?> load(ClassLoader loader, String name) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    /**
     * getDeclaredMethod sees only methods declared on that exact class, so base is passed rather
     * than a subclass.
     */
    private static Method method(Class<?> type, String name, Class<?>... args)
            throws NoSuchMethodException {
        Method method = type.getDeclaredMethod(name, args);
        method.setAccessible(true);
        return method;
    }

    private static Field declaredField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
