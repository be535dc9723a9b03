/*
 * Stand-in for the launcher's app entry, built from a LauncherActivityInfo; makeShortcut gives the
 * item the shortcut menu is bound to.
 */
package com.miui.home.launcher;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.os.UserHandle;

import com.miui.home.model.api.ItemInfo;

public class AppInfo {
    private final LauncherActivityInfo info;

    public AppInfo(Context context, LauncherActivityInfo info, UserHandle user) {
        this.info = info;
    }

    public ItemInfo makeShortcut() {
        return new ItemInfo(info.getLabel(), info.getComponentName());
    }
}
