/*
 * Stand-in for the launcher's shortcut menu entries: each shows its title. The system entries are
 * the nested classes; RemoveShortcutMenuItem stands for the desktop actions the module leaves out.
 */
package com.miui.home.launcher.shortcuts;

public class ShortcutMenuItem {
    public final String title;

    ShortcutMenuItem(String title) {
        this.title = title;
    }

    public static class AppDetailsShortcutMenuItem extends ShortcutMenuItem {
        AppDetailsShortcutMenuItem() {
            super("App info");
        }
    }

    public static class UninstallShortcutMenuItem extends ShortcutMenuItem {
        UninstallShortcutMenuItem() {
            super("Uninstall");
        }
    }

    public static class ShareAppShortcutMenuItem extends ShortcutMenuItem {
        ShareAppShortcutMenuItem() {
            super("Share");
        }
    }

    public static class RemoveShortcutMenuItem extends ShortcutMenuItem {
        RemoveShortcutMenuItem() {
            super("Remove");
        }
    }
}
