/*
 * Stand-in for the launcher's menu contents: the system entries and the add-widget, folder and
 * widget entries, shown in that order.
 */
package com.miui.home.launcher.shortcuts;

import java.util.ArrayList;
import java.util.List;

public class AllShortcutMenuItems {
    private List<ShortcutMenuItem> mSystem = new ArrayList<>();
    private List<ShortcutMenuItem> mAddWidget = new ArrayList<>();
    private List<ShortcutMenuItem> mFolder = new ArrayList<>();
    private List<ShortcutMenuItem> mWidget = new ArrayList<>();

    public int getAllShortcutMenuItemsSize() {
        return all().size();
    }

    public List<ShortcutMenuItem> all() {
        List<ShortcutMenuItem> all = new ArrayList<>(mSystem);
        all.addAll(mAddWidget);
        all.addAll(mFolder);
        all.addAll(mWidget);
        return all;
    }

    public List<ShortcutMenuItem> getSystemShortcutMenuItems() {
        return mSystem;
    }

    public void setSystemShortcutMenuItems(List<ShortcutMenuItem> items) {
        mSystem = items;
    }

    public void setAddWidgetShortcutMenuItems(List<ShortcutMenuItem> items) {
        mAddWidget = items;
    }

    public void setFolderShortcutMenuItems(List<ShortcutMenuItem> items) {
        mFolder = items;
    }

    public void setWidgetShortcutMenuItems(List<ShortcutMenuItem> items) {
        mWidget = items;
    }
}
