/*
 * Stand-in for the launcher's large (2x2) folder on a home screen. Its glass view (id 0x7f0a022e)
 * shows the folder background and gets the launcher's current material through applyViewMaterial
 * when the folder is laid out at a new size, and again whenever the launcher re-applies its glass.
 */
package com.miui.home.folder;

import android.content.Context;
import android.widget.FrameLayout;

import com.miui.home.common.utils.MiuixMaterialBlurUtilities;

import miuix.core.util.HyperMaterialUtils;

public class FolderIcon2x2 extends FrameLayout {
    private final LauncherFolder2x2IconImageView mGlass;

    public FolderIcon2x2(Context context) {
        super(context);
        mGlass = new LauncherFolder2x2IconImageView(context, null);
        mGlass.setId(0x7f0a022e);
        mGlass.setImageDrawable(new FolderIcon4x4NormalBackgroundDrawable(context));
        addView(mGlass, new LayoutParams(-1, -1));
    }

    public void applyGlass() {
        HyperMaterialUtils.applyViewMaterial(mGlass,
                MiuixMaterialBlurUtilities.getSearchIndicatorMaterial());
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) applyGlass();
    }
}
