/*
 * Stand-in for the launcher's recents state.
 */
package com.miui.home.recents;

import com.miui.home.launcher.LauncherState;

public class OverviewState extends LauncherState {
    public static final OverviewState OVERVIEW = new OverviewState();
}
