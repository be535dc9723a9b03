/*
 * Drives the launcher's own shortcut menu for an app shown outside the launcher's workspace.
 * connect checks the host's menu layer by id, class name, attachment and identity with
 * getShortcutMenuLayer, and requires that the menu is not visible. It finds the layer's direct
 * child that holds the menu and resolves every reflective handle once. open builds the app's
 * shortcut item and menu entries on a background thread, trims the entries, then shows the menu at
 * the anchor on the UI thread. A generation counter discards lookups overtaken by a dismiss or a
 * newer open. The menu is reset or hidden only while the layer's bound item is the one this
 * instance showed.
 */
package io.github.torratia.applibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeIconMenu {
    private static final int MENU_ID = 2131362813;
    private static final String PREFIX = "com.miui.home.launcher.";
    private static final String SHORTCUTS = PREFIX + "shortcuts.";
    /**
     * Static and single-threaded, so lookups from every instance run one at a time in submission
     * order.
     */
    private static final ExecutorService LOOKUP = Executors.newSingleThreadExecutor();

    private final Activity host;
    private final FrameLayout layer;
    private final View menu;
    private final View branch;
    private final Object manager;
    private final Constructor<?> appCtor;
    private final Method makeShortcut;
    private final Method query;
    private final Method show;
    private final Method hide;
    private final Method skipHideAnimation;
    private final Method reset;
    private final Method boundItem;
    private final Object dismissReason;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Bumped by every open and dismiss; a lookup result is used only if its token still equals
     * this.
     */
    private int generation;
    /**
     * True from an accepted open until its UI-thread callback runs or a dismiss clears it.
     */
    private boolean requested;
    private boolean opened;
    private boolean dismissing;
    private Runnable closeWatchdog;
    /**
     * The shortcut item passed to showMenuItems, compared by identity with the layer's bound item.
     */
    private Object ownedItem;

    /**
     * Returns null on any mismatch. Only a reflective failure logs the warning.
     */
    static NativeIconMenu connect(Activity host, FrameLayout layer) {
        if (layer == null || layer.getId() != MENU_ID || !layer.isAttachedToWindow()
                || !layer.getClass().getName().equals(PREFIX + "ShortcutMenuLayer")) return null;
        try {
            if (host.getClass().getMethod("getShortcutMenuLayer").invoke(host) != layer) return null;
            Method setup = layer.getClass().getMethod("setupShortcutMenuIfNeed");
            setup.invoke(layer);
            Object menu = layer.getClass().getMethod("getShortcutMenu").invoke(layer);
            if (!(menu instanceof View) || ((View) menu).getVisibility() == View.VISIBLE) return null;
            View menuView = (View) menu;
            View branch = menuView;
            // Climbs from the menu until the parent is the layer, giving the layer's direct child
            // (possibly the menu itself). Returns null if the chain leaves views first.
            while (branch.getParent() != layer) {
                if (!(branch.getParent() instanceof View)) return null;
                branch = (View) branch.getParent();
            }
            ClassLoader loader = host.getClassLoader();
            Class<?> appInfo = Class.forName(PREFIX + "AppInfo", false, loader);
            Class<?> abstractItem = Class.forName("com.miui.home.model.api.ItemInfo", false, loader);
            Class<?> result = Class.forName(SHORTCUTS + "AllShortcutMenuItems", false, loader);
            Class<?> managerType = Class.forName(SHORTCUTS + "ShortcutMenuManager", false, loader);
            Class<?> reasonType = Class.forName("com.miui.home.state.api.EditStateChangeReason", false, loader);
            // A declared, non-public method on the layer's runtime class; the parameter list must
            // match exactly, or connect fails.
            Method show = layer.getClass().getDeclaredMethod("showMenuItems", abstractItem,
                    result, float[].class, boolean.class, int[].class, int.class, boolean.class);
            show.setAccessible(true);
            return new NativeIconMenu(host, layer, menuView, branch,
                    managerType.getMethod("getInstance").invoke(null),
                    appInfo.getConstructor(Context.class, LauncherActivityInfo.class, UserHandle.class),
                    appInfo.getMethod("makeShortcut"),
                    managerType.getMethod("getAllShortcutMenuItems", abstractItem),
                    show, layer.getClass().getMethod("hideShortcutMenu", reasonType),
                    layer.getClass().getMethod("setWithoutAnimNextHide"),
                    menuView.getClass().getMethod("reset"),
                    layer.getClass().getMethod("getBindedItemInfo"),
                    reasonType.getConstructor(String.class)
                            .newInstance("App Library menu dismissed"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            Log.w("HyperOSAppLibrary", "Native app menu is unavailable on this launcher build");
            return null;
        }
    }

    private NativeIconMenu(Activity host, FrameLayout layer, View menu, View branch, Object manager,
            Constructor<?> appCtor, Method makeShortcut, Method query, Method show, Method hide,
            Method skipHideAnimation, Method reset, Method boundItem, Object dismissReason) {
        this.host = host;
        this.layer = layer;
        this.menu = menu;
        this.branch = branch;
        this.manager = manager;
        this.appCtor = appCtor;
        this.makeShortcut = makeShortcut;
        this.query = query;
        this.show = show;
        this.hide = hide;
        this.skipHideAnimation = skipHideAnimation;
        this.reset = reset;
        this.boundItem = boundItem;
        this.dismissReason = dismissReason;
    }

    View layerBranch() {
        return branch;
    }

    boolean active() {
        return requested || opened;
    }

    boolean visible() {
        return opened && menu.getVisibility() == View.VISIBLE;
    }

    /**
     * Lets a caller notice the menu closed by some other means. It clears state and returns true
     * only when this instance had opened the menu and it is no longer visible.
     */
    boolean settleIfHidden() {
        if (!opened || visible()) return false;
        clearOpen();
        return true;
    }

    /** Looks up the launcher's menu items off the main thread, then shows the launcher's own menu at the anchor. */
    boolean open(View anchor, ComponentName name, Runnable onOpened, Runnable onFailed) {
        // Returning false means neither callback will run. After true, exactly one of onOpened or
        // onFailed runs later, unless a dismiss or a newer open bumps generation first, in which
        // case neither does.
        if (active() || anchor == null || !anchor.isAttachedToWindow() || !layer.isAttachedToWindow()
                || menu.getVisibility() == View.VISIBLE) return false;
        requested = true;
        int token = ++generation;
        LOOKUP.execute(() -> {
            Object shortcut = null;
            Object entries = null;
            try {
                LauncherApps apps = host.getSystemService(LauncherApps.class);
                UserHandle user = android.os.Process.myUserHandle();
                if (apps != null) {
                    // Only the current user's activities are searched. The first matching
                    // component ends the loop, even if makeShortcut returns null.
                    for (LauncherActivityInfo item : apps.getActivityList(name.getPackageName(), user)) {
                        if (!name.equals(item.getComponentName())) continue;
                        Object appInfo = appCtor.newInstance(host.getApplicationContext(), item, user);
                        shortcut = makeShortcut.invoke(appInfo);
                        if (shortcut != null) {
                            entries = query.invoke(manager, shortcut);
                            // The entries are trimmed in place before they reach the UI thread.
                            if (entries != null) filterUnsafeDesktopActions(entries);
                        }
                        break;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                shortcut = null;
                entries = null;
            }
            Object resolvedShortcut = shortcut;
            Object resolvedEntries = entries;
            host.runOnUiThread(() -> {
                // A stale result is dropped silently; whoever bumped generation has already reset
                // requested.
                if (token != generation) return;
                requested = false;
                // Conditions are checked again because the anchor or layer may have changed during
                // the lookup.
                if (resolvedShortcut == null || resolvedEntries == null
                        || !anchor.isShown() || !anchor.isAttachedToWindow()
                        || !layer.isAttachedToWindow() || menu.getVisibility() == View.VISIBLE) {
                    onFailed.run();
                    return;
                }
                try {
                    Object count = resolvedEntries.getClass()
                            .getMethod("getAllShortcutMenuItemsSize").invoke(resolvedEntries);
                    if (!(count instanceof Integer) || (Integer) count < 1) {
                        onFailed.run();
                        return;
                    }
                    int[] sourceWindow = new int[2];
                    int[] layerWindow = new int[2];
                    anchor.getLocationInWindow(sourceWindow);
                    layer.getLocationInWindow(layerWindow);
                    // Converts the anchor's position into layer coordinates. An anchor at (300,
                    // 900) in a layer at (0, 100) gives (300, 800); a 120×120 anchor then gives
                    // the centre point (360, 860), and width 120 is passed with a floor of 1.
                    int x = sourceWindow[0] - layerWindow[0];
                    int y = sourceWindow[1] - layerWindow[1];
                    int width = anchor.getWidth();
                    int height = anchor.getHeight();
                    // Set before showing so that, if show throws after the menu appeared, dismiss
                    // can still confirm ownership.
                    ownedItem = resolvedShortcut;
                    show.invoke(layer, resolvedShortcut, resolvedEntries,
                            new float[]{x, y}, false, new int[]{
                                    x + width / 2, y + height / 2
                            }, Math.max(1, width), true);
                    // Success is judged by the menu's visibility right after the call, not by
                    // anything show returns.
                    opened = menu.getVisibility() == View.VISIBLE;
                    if (opened) onOpened.run();
                    else {
                        clearOpen();
                        onFailed.run();
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // If the menu became visible before the failure, it is marked opened so that
                    // dismiss hides and resets it; onFailed runs either way.
                    if (menu.getVisibility() == View.VISIBLE) {
                        opened = true;
                        dismiss();
                    } else clearOpen();
                    onFailed.run();
                }
            });
        });
        return true;
    }

    /**
     * Keeps only system items whose runtime simple class name is one of the three listed; nulls
     * are dropped, and a non-List result yields an empty list. The other three item lists are
     * replaced with empty lists.
     */
    private static void filterUnsafeDesktopActions(Object entries) throws ReflectiveOperationException {
        Class<?> type = entries.getClass();
        Object system = type.getMethod("getSystemShortcutMenuItems").invoke(entries);
        ArrayList<Object> safe = new ArrayList<>();
        if (system instanceof List<?>) for (Object action : (List<?>) system) {
            if (action == null) continue;
            String name = action.getClass().getSimpleName();
            if (name.equals("AppDetailsShortcutMenuItem")
                    || name.equals("UninstallShortcutMenuItem")
                    || name.equals("ShareAppShortcutMenuItem")) safe.add(action);
        }
        type.getMethod("setSystemShortcutMenuItems", List.class).invoke(entries, safe);
        for (String setter : new String[] {
                "setAddWidgetShortcutMenuItems", "setFolderShortcutMenuItems", "setWidgetShortcutMenuItems"
        }) type.getMethod(setter, List.class).invoke(entries, Collections.emptyList());
    }

    /**
     * Always invalidates a pending lookup. If the menu is hidden or bound to another item, only
     * local state is forgotten. Repeat calls during an animated hide return early.
     */
    void dismissAnimated() {
        ++generation;
        requested = false;
        if (!opened || dismissing) return;
        if (!visible() || !ownsMenu()) { clearOpen(); return; }
        dismissing = true;
        try {
            hide.invoke(layer, dismissReason);
            // True when the hide finished at once, so no watchdog is needed.
            if (settleIfHidden()) return;
            // After 650 ms, a menu that is still shown and still owned is reset by force, and the
            // state is cleared either way.
            closeWatchdog = () -> {
                if (opened && dismissing && visible() && ownsMenu()) resetOwned();
                clearOpen();
            };
            main.postDelayed(closeWatchdog, 650L);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            if (ownsMenu()) resetOwned();
            clearOpen();
        }
    }

    /**
     * Closes at once. setWithoutAnimNextHide precedes the hide, which is skipped while an animated
     * hide is already running; an owned menu still visible afterwards is reset directly.
     */
    void dismiss() {
        ++generation;
        requested = false;
        if (visible() && ownsMenu()) {
            if (!dismissing) try {
                skipHideAnimation.invoke(layer);
                hide.invoke(layer, dismissReason);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
            if (visible() && ownsMenu()) resetOwned();
        }
        clearOpen();
    }

    private boolean ownsMenu() {
        try {
            return ownedItem != null && boundItem.invoke(layer) == ownedItem;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private void resetOwned() {
        try {
            reset.invoke(menu);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        // reset alone may leave the menu shown, so an owned, visible menu is then set to GONE.
        if (menu.getVisibility() == View.VISIBLE && ownsMenu()) menu.setVisibility(View.GONE);
    }

    private void clearOpen() {
        // Removing the watchdog keeps a late one from clearing the state of a later open.
        if (closeWatchdog != null) {
            main.removeCallbacks(closeWatchdog);
            closeWatchdog = null;
        }
        opened = false;
        dismissing = false;
        ownedItem = null;
    }
}
