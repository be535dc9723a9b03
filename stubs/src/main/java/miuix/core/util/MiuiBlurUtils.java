/*
 * Stand-in for the launcher renderer's blur calls. There is no blur renderer here: a call applies
 * to any view, and to blend colours only when each colour has its blend mode. Each call runs
 * through the stand-in framework's hooks and returns whether it applied.
 */
package miuix.core.util;

import android.view.View;

import io.github.libxposed.api.XposedFramework;

public class MiuiBlurUtils {
    public static boolean setBackgroundBlendConfig(View view, int[] colors, int[] modes) {
        return (Boolean) XposedFramework.call(null, MiuiBlurUtils.class,
                "setBackgroundBlendConfig", new Class<?>[]{View.class, int[].class, int[].class},
                new Object[]{view, colors, modes}, args -> args[0] != null
                        && args[1] != null && args[2] != null
                        && ((int[]) args[1]).length == ((int[]) args[2]).length);
    }

    public static boolean setViewBlurMode(View view, int mode) {
        return (Boolean) XposedFramework.call(null, MiuiBlurUtils.class, "setViewBlurMode",
                new Class<?>[]{View.class, int.class}, new Object[]{view, mode},
                args -> args[0] != null);
    }
}
