/*
 * Stand-in for the launcher's blur helpers. The stand-in device supports folder blur, whatever
 * the flag asks; clearing sets the blur mode and blend colours back to none through MiuiBlurUtils.
 */
package com.miui.home.common.utils;

import android.view.View;

import miuix.core.util.MiuiBlurUtils;

public class BlurUtilities {
    public static boolean isFolderBlurSupported(boolean flag) {
        return true;
    }

    public static void clearAllBlur(View view) {
        MiuiBlurUtils.setViewBlurMode(view, 0);
        MiuiBlurUtils.setBackgroundBlendConfig(view, new int[0], new int[0]);
    }
}
