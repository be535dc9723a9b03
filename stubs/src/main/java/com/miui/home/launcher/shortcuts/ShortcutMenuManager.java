/*
 * Stand-in for the launcher's shortcut menu manager: the entries the launcher offers for an app
 * on its desktop, desktop actions and widgets included.
 */
package com.miui.home.launcher.shortcuts;

import com.miui.home.model.api.ItemInfo;

import java.util.ArrayList;
import java.util.List;

public class ShortcutMenuManager {
    private static final ShortcutMenuManager INSTANCE = new ShortcutMenuManager();

    public static ShortcutMenuManager getInstance() {
        return INSTANCE;
    }

    public AllShortcutMenuItems getAllShortcutMenuItems(ItemInfo item) {
        AllShortcutMenuItems items = new AllShortcutMenuItems();
        List<ShortcutMenuItem> system = new ArrayList<>();
        system.add(new ShortcutMenuItem.AppDetailsShortcutMenuItem());
        system.add(new ShortcutMenuItem.RemoveShortcutMenuItem());
        system.add(new ShortcutMenuItem.UninstallShortcutMenuItem());
        system.add(new ShortcutMenuItem.ShareAppShortcutMenuItem());
        items.setSystemShortcutMenuItems(system);
        List<ShortcutMenuItem> widgets = new ArrayList<>();
        widgets.add(new ShortcutMenuItem("Add widget"));
        items.setAddWidgetShortcutMenuItems(widgets);
        return items;
    }
}
