/*
 * Stand-in for the launcher's LauncherState: NORMAL is the home screen; OverviewState is recents.
 */
package com.miui.home.launcher;

public class LauncherState {
    public static final LauncherState NORMAL = new LauncherState();
}
