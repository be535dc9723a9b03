/*
 * Stand-in for the launcher's workspace: a few home screens and the screen indicator.
 */
package com.miui.home.launcher;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Workspace extends ScreenView {
    public Workspace(Context context, int screens) {
        super(context);
        for (int i = 0; i < screens; i++) {
            TextView screen = new TextView(context);
            screen.setText("Home " + (i + 1));
            screen.setTextColor(Color.WHITE);
            screen.setGravity(Gravity.CENTER);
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
