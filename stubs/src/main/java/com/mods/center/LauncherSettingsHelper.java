/*
 * Stand-in for the launcher's settings: its glassy-blur switch, on unless the user turns it off.
 */
package com.mods.center;

public class LauncherSettingsHelper {
    private static boolean sUseGlassyBlur = true;

    public static boolean isUseGlassyBlur() {
        return sUseGlassyBlur;
    }

    public static void setUseGlassyBlur(boolean use) {
        sUseGlassyBlur = use;
    }
}
