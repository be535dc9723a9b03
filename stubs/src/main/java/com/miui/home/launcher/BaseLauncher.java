/*
 * Stand-in for the launcher's base activity: the state and views the module reads, and the
 * lifecycle and input calls it hooks (dispatchTouchEvent, onBackPressed, onPause, onNewIntent,
 * onResume), each run through the stand-in framework's hooks before its own body.
 */
package com.miui.home.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import io.github.libxposed.api.XposedFramework;

public class BaseLauncher extends Activity {
    LauncherState mState = LauncherState.NORMAL;
    Workspace mWorkspace;
    View mHotSeats;
    View mSearchBar;
    private final LauncherStateManager mStateManager = new LauncherStateManager(this);
    private boolean mEditing;
    private View mOpenedFolder;

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public boolean isInState(LauncherState state) {
        return mState == state;
    }

    public boolean isInEditing() {
        return mEditing;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public boolean isWorkspaceLoading() {
        return mWorkspace == null;
    }

    public View getCurrentOpenedFolder() {
        return mOpenedFolder;
    }

    public void setOpenedFolder(View folder) {
        mOpenedFolder = folder;
    }

    public View getHotSeats() {
        return mHotSeats;
    }

    public View getSearchBarContainer() {
        return mSearchBar;
    }

    public LauncherStateManager getStateManager() {
        return mStateManager;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        return (Boolean) XposedFramework.call(this, BaseLauncher.class, "dispatchTouchEvent",
                new Class<?>[]{MotionEvent.class}, new Object[]{event},
                args -> super.dispatchTouchEvent((MotionEvent) args[0]));
    }

    /** A launcher stays on its home screen on back: its own body does nothing. */
    @Override public void onBackPressed() {
        hooked("onBackPressed", () -> { });
    }

    @Override protected void onPause() {
        hooked("onPause", super::onPause);
    }

    @Override protected void onNewIntent(Intent intent) {
        XposedFramework.call(this, BaseLauncher.class, "onNewIntent",
                new Class<?>[]{Intent.class}, new Object[]{intent}, args -> {
                    super.onNewIntent((Intent) args[0]);
                    return null;
                });
    }

    @Override protected void onResume() {
        hooked("onResume", super::onResume);
    }

    /** Runs a no-argument call through the stand-in framework's hooks, then its own body. */
    private void hooked(String name, Runnable original) {
        XposedFramework.call(this, BaseLauncher.class, name, new Class<?>[0], new Object[0],
                args -> {
                    original.run();
                    return null;
                });
    }
}
