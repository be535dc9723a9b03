/*
 * Stand-in for the launcher's navigation stub at the bottom edge: showRecents, run through the
 * stand-in framework's hooks, goes on to the launcher's transition into recents.
 */
package com.miui.home.recents;

import android.content.Context;
import android.view.View;

import com.miui.home.launcher.BaseLauncher;

import io.github.libxposed.api.XposedFramework;

public class NavStubView extends View {
    public NavStubView(Context context) {
        super(context);
    }

    public void showRecents() {
        XposedFramework.call(this, NavStubView.class, "showRecents", new Class<?>[0],
                new Object[0], args -> {
                    ((BaseLauncher) getContext()).getStateManager()
                            .goToState(OverviewState.OVERVIEW);
                    return null;
                });
    }
}
