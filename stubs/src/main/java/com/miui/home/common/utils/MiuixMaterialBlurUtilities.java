/*
 * Stand-in for the launcher's material source: the glass material for the system's current day
 * or night theme, a light colour by day and a dark one at night.
 */
package com.miui.home.common.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import miuix.core.util.MaterialConfig;

public class MiuixMaterialBlurUtilities {
    public static MaterialConfig getSearchIndicatorMaterial() {
        boolean night = (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return new MaterialConfig(night ? 0x99202329 : 0x99eef1f5);
    }
}
