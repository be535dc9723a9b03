/*
 * Stand-in for the launcher's state manager: goToState announces the transition through
 * onStateTransitionStart, which runs through the stand-in framework's hooks, then enters the state.
 */
package com.miui.home.launcher;

import io.github.libxposed.api.XposedFramework;

public class LauncherStateManager {
    private final BaseLauncher mLauncher;

    public LauncherStateManager(BaseLauncher launcher) {
        mLauncher = launcher;
    }

    public void goToState(LauncherState state) {
        onStateTransitionStart(state);
        mLauncher.mState = state;
    }

    void onStateTransitionStart(LauncherState toState) {
        XposedFramework.call(this, LauncherStateManager.class, "onStateTransitionStart",
                new Class<?>[]{LauncherState.class}, new Object[]{toState}, args -> null);
    }
}
