/*
 * Stand-in for the launcher renderer's material call. There is no glass renderer here, so
 * applyViewMaterial paints the view with the material's colour, which shows. The call runs
 * through the stand-in framework's hooks before its own body.
 */
package miuix.core.util;

import android.view.View;

import io.github.libxposed.api.XposedFramework;

public class HyperMaterialUtils {
    public static void applyViewMaterial(View view, MaterialConfig material) {
        XposedFramework.call(null, HyperMaterialUtils.class, "applyViewMaterial",
                new Class<?>[]{View.class, MaterialConfig.class}, new Object[]{view, material},
                args -> {
                    ((View) args[0]).setBackgroundColor(((MaterialConfig) args[1]).mColor);
                    return null;
                });
    }
}
