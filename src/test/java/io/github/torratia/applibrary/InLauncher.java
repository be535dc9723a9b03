/*
 * Test helper: the module as the framework loads it into the stand-in launcher, with the checksum
 * gate passed by calling install, as the tests begin behind the gate. It installs apps through the
 * shadow package manager, sends touches to the launcher activity, and idles the main looper
 * until the background app list has landed.
 */
package io.github.torratia.applibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miui.home.launcher.Launcher;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class InLauncher {
    final LibraryModule module;
    final ActivityController<Launcher> controller;
    final Launcher launcher;
    private long downTime;

    InLauncher() throws Exception {
        resetAppCache();
        ClassLoader loader = InLauncher.class.getClassLoader();
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        XposedModule loaded = XposedFramework.load(loader, "com.miui.home", "com.miui.home",
                info, loader).get(0);
        module = (LibraryModule) loaded;
        module.install(XposedFramework.packageReady("com.miui.home", info, loader));
        // The launcher handles a theme change itself, as its manifest says, so a configuration
        // change reaches onConfigurationChanged instead of recreating it.
        ActivityInfo launcherInfo = new ActivityInfo();
        launcherInfo.packageName = info.packageName;
        launcherInfo.name = Launcher.class.getName();
        launcherInfo.configChanges = ActivityInfo.CONFIG_UI_MODE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addOrUpdateActivity(launcherInfo);
        controller = Robolectric.buildActivity(Launcher.class).setup().windowFocusChanged(true);
        launcher = controller.get();
        idle();
    }

    /** Forgets the static app list, so a test sees the apps it installed. */
    static void resetAppCache() throws Exception {
        Field cache = LibraryPage.class.getDeclaredField("cachedApps");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    static void installApp(String pkg, String label, long installed, int category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.category = category;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;

        ShadowPackageManager packages =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName component = new ComponentName(pkg, activity.name);
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
        Context context = RuntimeEnvironment.getApplication();
        LauncherActivityInfo launcherInfo = ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activity,
                                new IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())));
        shadowOf(context.getSystemService(LauncherApps.class))
                .addActivity(Process.myUserHandle(), launcherInfo);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, giving background work time, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Runs the animations for the given time. */
    static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        try {
            return launcher.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    /** A second finger lands while the first is down at the same height. */
    boolean secondFinger(float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * 40;
            coords[i].y = y;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        try {
            return launcher.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    /** A finger from one point to another in steps, each step after the given time. */
    void swipe(float fromX, float fromY, float toX, float toY, int steps, long stepMs) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= steps; i++) {
            SystemClock.sleep(stepMs);
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps,
                    fromY + (toY - fromY) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** Pushes left past the edge of the last home screen and waits for the page to open. */
    LibraryPage pushOpen() throws InterruptedException {
        lastScreen();
        int width = launcher.getWorkspace().getWidth();
        int middle = launcher.getWorkspace().getHeight() / 2;
        swipe(width * 0.9f, middle, width * 0.3f, middle, 6, 16);
        waitFor(() -> page() != null);
        settle(1000);
        return page();
    }

    void lastScreen() {
        launcher.getWorkspace().setCurrentScreen(launcher.getWorkspace().getScreenCount() - 1);
    }

    /** The first view under root, in drawing order, that the test accepts. */
    static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        return find(root, view -> view instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) view).getText()));
    }

    static View described(View root, String description) {
        return find(root, view -> description.contentEquals(
                String.valueOf(view.getContentDescription())));
    }

    /** The page mounted in the launcher's layer, or null. */
    LibraryPage page() {
        return (LibraryPage) find(launcher.findViewById(android.R.id.content),
                view -> view instanceof LibraryPage);
    }
}
