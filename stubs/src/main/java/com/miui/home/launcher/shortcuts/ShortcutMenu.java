/*
 * Stand-in for the launcher's shortcut menu view: a column of entry titles, gone until the layer
 * shows it; reset hides it and drops its entries.
 */
package com.miui.home.launcher.shortcuts;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShortcutMenu extends LinearLayout {
    public ShortcutMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
    }

    public void bind(AllShortcutMenuItems items) {
        removeAllViews();
        for (ShortcutMenuItem item : items.all()) {
            TextView row = new TextView(getContext());
            row.setText(item.title);
            row.setTextColor(Color.BLACK);
            row.setPadding(24, 12, 24, 12);
            addView(row);
        }
    }

    public void reset() {
        removeAllViews();
        setVisibility(GONE);
    }
}
