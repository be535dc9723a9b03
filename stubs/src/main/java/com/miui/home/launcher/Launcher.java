/*
 * Stand-in for the launcher activity (package com.miui.home). Its content is the
 * ShortcutMenuLayer: the desktop background (id 0x7f0a017f), then the home views (a workspace of
 * three screens with its indicator, the search bar at the top, the hot seats and the navigation
 * stub at the bottom), then the shortcut menu's branch. It handles a theme change itself and
 * re-applies its folder glass for the new theme.
 */
package com.miui.home.launcher;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.home.recents.NavStubView;

public class Launcher extends BaseLauncher {
    private ShortcutMenuLayer mShortcutMenuLayer;
    private NavStubView mNavStub;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = getResources().getDisplayMetrics().density;
        mShortcutMenuLayer = new ShortcutMenuLayer(this);
        View background = new View(this);
        background.setId(0x7f0a017f);
        background.setBackgroundColor(0xff30507a);
        mShortcutMenuLayer.addView(background, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout home = new FrameLayout(this);
        mWorkspace = new Workspace(this, 3);
        home.addView(mWorkspace, new FrameLayout.LayoutParams(-1, -1));
        TextView search = new TextView(this);
        search.setText("Search");
        search.setGravity(Gravity.CENTER);
        search.setBackgroundColor(0x66ffffff);
        mSearchBar = search;
        home.addView(search, new FrameLayout.LayoutParams(-1, Math.round(48 * density),
                Gravity.TOP));
        TextView hotSeats = new TextView(this);
        hotSeats.setText("Phone  Messages  Camera");
        hotSeats.setTextColor(Color.WHITE);
        hotSeats.setGravity(Gravity.CENTER);
        mHotSeats = hotSeats;
        home.addView(hotSeats, new FrameLayout.LayoutParams(-1, Math.round(80 * density),
                Gravity.BOTTOM));
        mNavStub = new NavStubView(this);
        home.addView(mNavStub, new FrameLayout.LayoutParams(-1, Math.round(16 * density),
                Gravity.BOTTOM));
        mShortcutMenuLayer.addView(home, new FrameLayout.LayoutParams(-1, -1));
        mShortcutMenuLayer.setupShortcutMenuIfNeed();
        setContentView(mShortcutMenuLayer);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWorkspace.mFolder.applyGlass();
    }

    public ShortcutMenuLayer getShortcutMenuLayer() {
        return mShortcutMenuLayer;
    }

    public NavStubView getNavStub() {
        return mNavStub;
    }

    @Override public String getPackageName() {
        return "com.miui.home";
    }
}
