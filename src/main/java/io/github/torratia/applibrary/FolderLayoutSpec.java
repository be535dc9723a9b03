/*
 * Computes folder grid measurements once from a context. Inside the host launcher's package, it
 * reads the launcher's own dimension resources and, by reflection, its no-label mode and icon
 * width. Elsewhere it uses built-in dp defaults. Instances come only from read and never change
 * afterwards.
 */
package io.github.torratia.applibrary;

import android.content.Context;
import android.content.res.Resources;

final class FolderLayoutSpec {
    static final int COLUMNS = 3;
    static final int MAX_VISIBLE_ROWS = 5;

    final int width;
    final int icon;
    final int rowGap;
    final float titlePx;
    final boolean hideLabels;

    private FolderLayoutSpec(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The launcher's class loader is used only when running under its package; null turns off
        // every reflective lookup below.
        ClassLoader pluginLoader = "com.miui.home".equals(context.getPackageName())
                ? context.getClassLoader() : null;
        hideLabels = noWord(pluginLoader);
        width = dimen(context, hideLabels
                ? "folder_content_width_noword" : "folder_content_width",
                hideLabels ? 292 : 276);
        int measured = iconSize(pluginLoader, dimen(context, "default_icon_size", 62));
        // Icon size is clamped to 44 to 86 dp, so at density 3 a measured 300 px becomes 258.
        icon = Math.max(Math.round(44 * density), Math.min(Math.round(86 * density), measured));
        int labelGap = Math.round((hideLabels ? 10 : 17) * density);
        // When labels are shown, the row gap adds a larger label gap (17 dp instead of 10).
        rowGap = dimen(context, "folder_item_vertical_spacing_compact", 32) + labelGap;
        titlePx = dimen(context, hideLabels
                ? "folder_edit_text_text_size_noword" : "folder_edit_text_text_size", 32);
    }

    static FolderLayoutSpec read(Context context) {
        return new FolderLayoutSpec(context);
    }

    /**
     * Looks a resource up by name only inside the launcher package. Otherwise, or when the name is
     * missing, fallbackDp is scaled by density: 276 dp at density 2.75 gives 759 px.
     */
    static int dimen(Context context, String name, float fallbackDp) {
        Resources resources = context.getResources();
        if ("com.miui.home".equals(context.getPackageName())) {
            int id = resources.getIdentifier(name, "dimen", context.getPackageName());
            if (id != 0) {
                try {
                    return resources.getDimensionPixelSize(id);
                } catch (Resources.NotFoundException ignored) {
                }
            }
        }
        return Math.round(fallbackDp * resources.getDisplayMetrics().density);
    }

    /**
     * Tries the state-center singleton first. If that lookup fails or gives no instance, it falls
     * back to a static utility check, and a failure there counts as labels shown.
     */
    private static boolean noWord(ClassLoader plugin) {
        if (plugin == null) return false;
        try {
            Class<?> stateCenter = Class.forName(
                    "com.miui.home.state.api.IStateCenter", false, plugin);
            Object companion = stateCenter.getField("Companion").get(null);
            Object center = companion.getClass().getMethod("getInstance").invoke(companion);
            if (center != null) {
                return Boolean.TRUE.equals(stateCenter.getMethod("isNoWordModel").invoke(center));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        try {
            Class<?> utilities = Class.forName(
                    "com.miui.home.launcher.common.Utilities", false, plugin);
            return Boolean.TRUE.equals(utilities.getMethod("isNoWordModel").invoke(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static int iconSize(ClassLoader plugin, int fallback) {
        if (plugin == null) return fallback;
        try {
            Class<?> configs = Class.forName(
                    "com.miui.home.common.device.DeviceConfigs", false, plugin);
            Object value = configs.getMethod("getIconWidth").invoke(null);
            // Only a positive Integer is accepted; any other result keeps the resource-based
            // fallback.
            return value instanceof Integer && (Integer) value > 0
                    ? (Integer) value : fallback;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }
}
