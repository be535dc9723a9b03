/*
 * Stand-in for the launcher's workspace: a few home screens, the first holding a large folder,
 * and the screen indicator.
 */
package com.miui.home.launcher;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.home.folder.FolderIcon2x2;

public class Workspace extends ScreenView {
    final FolderIcon2x2 mFolder;

    public Workspace(Context context, int screens) {
        super(context);
        mFolder = new FolderIcon2x2(context);
        int folderSize = Math.round(150 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < screens; i++) {
            FrameLayout screen = new FrameLayout(context);
            TextView label = new TextView(context);
            label.setText("Home " + (i + 1));
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            screen.addView(label, new FrameLayout.LayoutParams(-1, -1));
            if (i == 0) {
                screen.addView(mFolder, new FrameLayout.LayoutParams(folderSize, folderSize,
                        Gravity.CENTER));
            }
            addView(screen);
        }
        TextView indicator = new TextView(context);
        indicator.setText("• • •");
        indicator.setTextColor(Color.WHITE);
        indicator.setGravity(Gravity.CENTER);
        mScreenIndicator = indicator;
        addView(indicator);
    }

    public View getScreenIndicator() {
        return mScreenIndicator;
    }
}
