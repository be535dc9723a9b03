/*
 * Stand-in for the launcher's large folder image view: a plain ImageView.
 */
package com.miui.home.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LauncherFolder2x2IconImageView extends ImageView {
    public LauncherFolder2x2IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
