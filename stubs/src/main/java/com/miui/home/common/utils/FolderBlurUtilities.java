/*
 * Stand-in for the launcher's folder blur helpers: a folder icon's blur mode and its blend
 * colours for the view's day or night theme, both set through MiuiBlurUtils. There is no
 * animation here, so the flag does not change the call.
 */
package com.miui.home.common.utils;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import miuix.core.util.MiuiBlurUtils;

public class FolderBlurUtilities {
    public static void setFolderIconBlur(ImageView view, boolean flag, int mode) {
        MiuiBlurUtils.setViewBlurMode(view, mode);
    }

    public static void setBlurColorList(View view) {
        boolean night = (view.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        MiuiBlurUtils.setBackgroundBlendConfig(view,
                new int[]{night ? 0x4d000000 : 0x33ffffff}, new int[]{3});
    }
}
