/*
 * Applies a launcher material to views through reflection. prepare resolves the launcher classes
 * and methods and must run first; until it has, observe and repaint do nothing. observe caches a
 * material when the given view sits inside a FolderIcon2x2, and records the view's night-mode bits
 * at that moment. repaint does nothing unless isUseGlassyBlur returns true. It then uses the
 * cached material while the night mode still matches, or else a fresh one from
 * getSearchIndicatorMaterial.
 */
package io.github.torratia.applibrary;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Method;

final class LauncherGlassBridge {
    private static volatile Class<?> folderIcon;
    private static Method getter;
    private static Method selected;
    private static volatile Method apply;
    private static Object live;
    private static int themeAtCapture;

    private LauncherGlassBridge() {
    }

    /**
     * Classes are loaded without being initialised. If any lookup throws, the exception reaches
     * the caller; on a first call apply is still null, so repaint keeps returning false.
     */
    static Method prepare(ClassLoader classLoader) throws ReflectiveOperationException {
        Class<?> materialConfig = Class.forName("miuix.core.util.MaterialConfig", false, classLoader);
        folderIcon = Class.forName("com.miui.home.folder.FolderIcon2x2", false, classLoader);
        Class<?> helperClass = Class.forName("com.miui.home.common.utils.MiuixMaterialBlurUtilities", false, classLoader);
        getter = helperClass.getMethod("getSearchIndicatorMaterial");
        Class<?> settings = Class.forName("com.mods.center.LauncherSettingsHelper", false, classLoader);
        selected = settings.getMethod("isUseGlassyBlur");
        Class<?> materialUtils = Class.forName("miuix.core.util.HyperMaterialUtils", false, classLoader);
        apply = materialUtils.getMethod("applyViewMaterial", View.class, materialConfig);
        return apply;
    }

    /**
     * Returns true when the material was recorded as the launcher's live folder glass.
     */
    static boolean observe(Object folderView, Object material) {
        if (!(folderView instanceof View) || material == null || folderIcon == null) return false;
        View view = (View) folderView;
        // The nearest match on the way up decides the result. A LibraryPage met before any
        // FolderIcon2x2 stops the walk without caching anything.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof LibraryPage) return false;
            if (folderIcon.isInstance(parent)) {
                live = material;
                themeAtCapture = theme(view);
                return true;
            }
        }
        return false;
    }

    static boolean repaint(View view) {
        if (apply == null || selected == null || getter == null) return false;
        try {
            // The setting is read again on every call, and a null result counts as off.
            if (!Boolean.TRUE.equals(selected.invoke(null))) return false;
            // A material captured in night mode is not reused once the view is in day mode; the
            // mismatch falls through to a fresh getter call.
            Object material = live != null && themeAtCapture == theme(view)
                    ? live : getter.invoke(null);
            if (material == null) return false;
            apply.invoke(null, view, material);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static int theme(View view) {
        return view.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
