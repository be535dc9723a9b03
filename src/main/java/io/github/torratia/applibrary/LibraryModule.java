/*
 * Adds a library page to the target launcher that slides in from the right when the user pushes
 * past the workspace's last page. onPackageReady checks the APK's dex checksums, resolves launcher
 * classes, methods and fields by reflection, and hooks touch dispatch, the workspace push gesture,
 * back, pause, new intents, resume and the move into recents. A touch DOWN arms the native push
 * gesture (arm), the push hook or the short-turn test marks the gesture, and UP calls end, which
 * opens a PageSession through show once the app list is ready. Per-activity WeakHashMaps hold all
 * shared state, and closeLayerCheck, close and restore undo it whenever the launcher pauses,
 * receives an intent or heads into recents. A progress value from 0 to 1 drives the translation of
 * the moved launcher views, the chrome and the page, animated by native motion with a
 * ValueAnimator fallback.
 */
package io.github.torratia.applibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class LibraryModule extends XposedModule {
    static final String TAG = "HyperOSAppLibrary";
    private static final String TARGET = "com.miui.home";
    /**
     * Hard-coded view ids of the launcher's hierarchy. Hooks are only installed after
     * verifiedLauncher matches the expected dex files, so these ids are only ever looked up in
     * that build.
     */
    private static final int DESKTOP_BACKGROUND = 0x7f0a017f;
    private static final int SHORTCUT_MENU_LAYER = 0x7f0a03fd;
    /**
     * Set once all required hooks are in, so a later onPackageReady call for the same package
     * installs nothing a second time.
     */
    private boolean installed;
    /**
     * Makes warn log only the first failure for the life of the module, so a failure that repeats
     * on every gesture does not flood the log.
     */
    private boolean logged;
    private Class<?> launcher, workspace;
    /**
     * Handles resolved in onPackageReady. touchState, dock, homeSearch, homeIndicator,
     * positionIndicators and screenX are optional and may stay null; call returns null for a null
     * method, so every caller has to treat null as "unavailable".
     */
    private Method screens, getWorkspace, isNormal, isEditing, isLoading, openedFolder;
    private Method enablePush, touchState, dock, homeSearch, homeIndicator, positionIndicators, screenX;
    private Field pushEnabled, nativeIndex, normal;
    private NativePageMotion pageMotion;
    /**
     * Exists only between a touch DOWN that passed arm and the next restore, which removes the
     * entry again.
     */
    private final WeakHashMap<Activity, Arm> arms = new WeakHashMap<>();
    /**
     * Reverse index of arms, keyed by workspace view, so the push hook, which only sees the
     * workspace, can find the gesture it belongs to.
     */
    private final WeakHashMap<ViewGroup, Arm> workspaces = new WeakHashMap<>();
    private final WeakHashMap<Activity, PageSession> pages = new WeakHashMap<>();
    /**
     * Holds a fresh token object for each pending open. close removes it and a newer end replaces
     * it, so stale posted callbacks see a different token and do nothing.
     */
    private final WeakHashMap<Activity, Object> pendingOpen = new WeakHashMap<>();
    private final WeakHashMap<Activity, FolderLayerCheck> layerChecks = new WeakHashMap<>();

    @Override public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam p) {
        if (TARGET.equals(p.getProcessName())) report("1.9.2 loaded");
    }

    @Override public void onPackageReady(XposedModuleInterface.PackageReadyParam p) {
        // Only the first ready event for the target package is handled; other packages and repeat
        // calls return at once.
        if (installed || !TARGET.equals(p.getPackageName())) return;
        // The checksum check runs before any reflection, so a launcher whose dex files differ gets
        // no hooks at all.
        if (!verifiedLauncher(p.getApplicationInfo().sourceDir)) {
            report("Different launcher build. No hooks installed");
            return;
        }
        install(p);
    }

    /**
     * Everything onPackageReady does once the checksum check has passed: resolve the launcher's
     * members and install the hooks.
     */
    void install(XposedModuleInterface.PackageReadyParam p) {
        // Collects every hook handle installed below, so a failure part way through can unhook
        // those already in place.
        ArrayList<XposedInterface.HookHandle> plan = new ArrayList<>();
        try {
            ClassLoader cl = p.getClassLoader();
            // Passing false to Class.forName loads the class without running its static
            // initialisers inside the launcher.
            launcher = Class.forName("com.miui.home.launcher.Launcher", false, cl);
            Class<?> baseLauncher =
                    Class.forName("com.miui.home.launcher.BaseLauncher", false, cl);
            workspace = Class.forName("com.miui.home.launcher.Workspace", false, cl);
            Class<?> screenView =
                    Class.forName("com.miui.home.launcher.ScreenView", false, cl);
            Class<?> state =
                    Class.forName("com.miui.home.launcher.LauncherState", false, cl);
            // These lookups are required; any ReflectiveOperationException drops to the outer
            // catch, which undoes the plan.
            screens = method(screenView, "getScreenCount");
            getWorkspace = method(baseLauncher, "getWorkspace");
            isNormal = method(baseLauncher, "isInState", state);
            isEditing = method(baseLauncher, "isInEditing");
            isLoading = method(baseLauncher, "isWorkspaceLoading");
            openedFolder = method(baseLauncher, "getCurrentOpenedFolder");
            enablePush = method(screenView, "setPushGestureEnabled",
                    boolean.class);
            pushEnabled = field(screenView, "mPushGestureEnabled");
            nativeIndex = field(screenView, "mCurrentScreenIndex");
            normal = field(state, "NORMAL");
            // Optional lookups: a missing member leaves the handle null and the feature that uses
            // it is skipped.
            try {
                touchState = method(screenView, "getTouchState");
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                dock = method(baseLauncher, "getHotSeats");
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                homeSearch = method(baseLauncher, "getSearchBarContainer");
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                positionIndicators = method(screenView, "updateIndicatorPositions",
                        int.class, boolean.class);
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                homeIndicator = method(workspace, "getScreenIndicator");
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                screenX = method(screenView, "calcScrollXByIndex", int.class);
            } catch (ReflectiveOperationException ignored) {
            }
            // animate checks this for null and falls back to a ValueAnimator when no native motion
            // is connected.
            pageMotion = NativePageMotion.connect(cl);

            Method push = method(screenView, "onPushGesture", int.class);
            Method touch = method(baseLauncher, "dispatchTouchEvent",
                    MotionEvent.class);
            Method back = method(baseLauncher, "onBackPressed");
            Method pause = method(baseLauncher, "onPause");
            Method intent = method(baseLauncher, "onNewIntent", Intent.class);

            // Runs the stock push first, then, when the view is an armed workspace and the edge
            // argument is the right boundary, marks the arm so end will open the page.
            plan.add(hook(push).intercept(chain -> {
                Object result = chain.proceed();
                Object view = chain.getThisObject();
                if (workspace.isInstance(view)) {
                    Arm arm = workspaces.get(view);
                    Object edge = chain.getArg(0);
                    if (arm != null && edge instanceof Integer
                            && NativeEdgeGate.isRightBoundary((Integer) edge)) {
                        arm.edge = true;
                        report("Native right-edge push");
                    }
                }
                return result;
            }));
            plan.add(hook(touch).intercept(chain -> {
                Object selfObject = chain.getThisObject();
                // Only the launcher activity itself is handled; other BaseLauncher subclasses pass
                // straight through.
                if (!launcher.isInstance(selfObject)) return chain.proceed();
                Activity self = (Activity) selfObject;
                Object raw = chain.getArg(0);
                if (!(raw instanceof MotionEvent)) return chain.proceed();
                MotionEvent event = (MotionEvent) raw;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // A new gesture must own the one native push policy.
                    try {
                        arm(self, event);
                    } catch (RuntimeException failure) {
                        // A failure while arming is logged and the touch still reaches the stock
                        // handler.
                        warn(failure);
                    }
                } else if (action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_POINTER_DOWN) {
                    // Cancel or a second finger restores the prior push setting and drops the arm,
                    // so that gesture can no longer open the page.
                    restore(self);
                }
                Arm armed = arms.get(self);
                // DOWN is already fed to the tracker by the Arm constructor; adding it again here
                // would count it twice.
                if (armed != null && action != MotionEvent.ACTION_DOWN) {
                    armed.velocity.addMovement(event);
                }
                if (action != MotionEvent.ACTION_UP) {
                    return chain.proceed();
                }
                // Read the gesture before the stock handler changes the
                // workspace, then decide for this turn only.
                boolean shortEdge = shortTurn(self, event);
                try {
                    return chain.proceed();
                } finally {
                    try {
                        end(self, shortEdge);
                    } catch (RuntimeException failure) {
                        warn(failure);
                    }
                }
            }));
            plan.add(hook(back).intercept(chain -> {
                // Priority order for back: an open layer check closes first, then an open page
                // handles it itself, and only otherwise does the stock back run.
                if (closeLayerCheck(chain.getThisObject())) return null;
                PageSession session = pages.get(chain.getThisObject());
                if (session != null) {
                    session.page.back();
                    return null;
                }
                return chain.proceed();
            }));
            plan.add(hook(pause).intercept(chain -> {
                // Teardown order matters: the layer check, then the page session, then the armed
                // gesture with its push setting.
                closeLayerCheck(chain.getThisObject());
                close(chain.getThisObject());
                restore(chain.getThisObject());
                return chain.proceed();
            }));
            plan.add(hook(intent).intercept(chain -> {
                // A new intent tears down the same state as pause, in the same order.
                closeLayerCheck(chain.getThisObject());
                close(chain.getThisObject());
                restore(chain.getThisObject());
                return chain.proceed();
            }));

            // Remove all library surfaces and state before the launcher
            // starts its transition into Overview.
            Class<?> stateManager = Class.forName(
                    "com.miui.home.launcher.LauncherStateManager", false, cl);
            Class<?> recentState = Class.forName(
                    "com.miui.home.recents.OverviewState", false, cl);
            Field ownerField = field(stateManager, "mLauncher");
            plan.add(hook(method(stateManager, "onStateTransitionStart", state))
                    .intercept(chain -> {
                        // Reads the owning launcher from the state manager; a failed read returns
                        // null and fails the instanceof test.
                        Object owner = read(ownerField, chain.getThisObject());
                        if (owner instanceof Activity
                                && recentState.isInstance(chain.getArg(0))) {
                            releaseBeforeOverview((Activity) owner);
                        }
                        return chain.proceed();
                    }));

            // Recents can also be shown from the navigation stub; release
            // every library surface there as well.
            try {
                Class<?> navigation = Class.forName(
                        "com.miui.home.recents.NavStubView", false, cl);
                plan.add(hook(method(navigation, "showRecents"))
                        .intercept(chain -> {
                    // The owners are first copied into a HashSet because releaseBeforeOverview
                    // removes entries from these same maps.
                    runOnMain(() -> {
                        HashSet<Activity> owners = new HashSet<>(pages.keySet());
                        owners.addAll(layerChecks.keySet());
                        owners.addAll(pendingOpen.keySet());
                        for (Activity owner : owners) {
                            if (owner != null) releaseBeforeOverview(owner);
                        }
                    });
                    return chain.proceed();
                }));
            } catch (Exception | LinkageError ignored) {
                // The state-transition hook still applies without this one.
            }

            plan.add(hook(method(baseLauncher, "onResume")).intercept(chain -> {
                // Warm the app list once the launcher has resumed.
                Object result = chain.proceed();
                Object owner = chain.getThisObject();
                if (launcher.isInstance(owner)) {
                    try {
                        // The null callback only warms the app list; nothing is opened from here,
                        // and any failure is ignored.
                        LibraryPage.prepareApps((Activity) owner, null);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                return result;
            }));

            // Set before the optional hooks below, which catch their own failures and never undo
            // the required ones.
            installed = true;

            // Optional glass observer; skipped when unavailable.
            try {
                // Observes after the stock call has finished, so the launcher's own result is
                // returned unchanged even if observing fails.
                hook(LauncherGlassBridge.prepare(cl)).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        if (LauncherGlassBridge.observe(
                                chain.getArg(0), chain.getArg(1))) {
                            refreshGlass();
                        }
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                    return result;
                });
            } catch (Exception | LinkageError ignored) {
            }

            // Optional folder render diagnostics; each hook may fail on its own.
            try {
                // Each method is hooked on its own, so one that cannot be hooked does not stop the
                // rest.
                for (Method setter : FolderRenderTrace.prepare(cl)) {
                    try {
                        hook(setter).intercept(chain -> {
                            Object result = chain.proceed();
                            if (chain.getThisObject() instanceof View
                                    && (!(result instanceof Boolean)
                                    || Boolean.TRUE.equals(result))) {
                                try {
                                    if (FolderRenderTrace.read(
                                            (View) chain.getThisObject(),
                                            setter, chain.getArgs())) {
                                        refreshGlass();
                                    }
                                } catch (RuntimeException | LinkageError ignored) {
                                }
                            }
                            return result;
                        });
                        FolderRenderTrace.installed();
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
            } catch (Exception | LinkageError ignored) {
            }
            try {
                Class<?> util = Class.forName(
                        "miuix.core.util.MiuiBlurUtils", false, cl);
                hook(util.getMethod(
                        "setBackgroundBlendConfig", View.class,
                        int[].class, int[].class)).intercept(chain -> {
                    Object result = chain.proceed();
                    // Blend is recorded only when the stock call returned true, with a flag
                    // telling whether a non-empty colour array was passed.
                    if (Boolean.TRUE.equals(result)) {
                        Object color = chain.getArg(1);
                        FolderRenderTrace.blend(chain.getArg(0),
                                color instanceof int[] && ((int[]) color).length > 0);
                    }
                    return result;
                });
                hook(util.getMethod(
                        "setViewBlurMode", View.class, int.class))
                        .intercept(chain -> {
                    Object result = chain.proceed();
                    if (Boolean.TRUE.equals(result)
                            && chain.getArg(1) instanceof Integer) {
                        FolderRenderTrace.viewMode(
                                chain.getArg(0), (Integer) chain.getArg(1));
                    }
                    return result;
                });
            } catch (Exception | LinkageError ignored) {
            }
            report("Ready; native ScreenView edge, stock touch events passed unchanged");
        } catch (Exception | LinkageError failure) {
            // Undoes every hook recorded in plan; unhook failures are ignored so the loop reaches
            // every handle.
            for (XposedInterface.HookHandle handle : plan) {
                try {
                    handle.unhook();
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            report("Integration unavailable: "
                    + failure.getClass().getSimpleName());
        }
    }

    private void arm(Activity self, MotionEvent down) {
        // Only a single-finger touch on the last page of an LTR portrait
        // desktop may use the workspace's native push gesture.
        restore(self);
        // While a layer check is open no gesture is armed.
        if (layerChecks.containsKey(self)) {
            return;
        }
        if (pages.containsKey(self) || down.getPointerCount() != 1
                || self.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_PORTRAIT
                || !normalDesktop(self)) {
            return;
        }
        Object view = call(getWorkspace, self);
        if (!workspace.isInstance(view) || !(view instanceof ViewGroup)) return;
        // This local ViewGroup shadows the Class field of the same name for the rest of the
        // method.
        ViewGroup workspace = (ViewGroup) view;
        if (!workspace.isShown()
                || workspace.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return;
        }
        // All three values come back null if the reflective read fails, which the instanceof
        // checks below turn into "do not arm".
        Object index = read(nativeIndex, workspace);
        Object count = call(screens, workspace);
        Object enabled = read(pushEnabled, workspace);
        if (!(index instanceof Integer) || !(count instanceof Integer)
                || !(enabled instanceof Boolean)
                || !NativeEdgeGate.isLastPage((Integer) index, (Integer) count)) {
            return;
        }
        try {
            // Use stock permission for this gesture, but do not hold it after
            // up/cancel.
            enablePush.invoke(workspace, true);
        } catch (ReflectiveOperationException failure) {
            return;
        }
        // calcScrollXByIndex gives the scroll offset at which the current page rests;
        // applyProgress and show measure the overscroll from this restX.
        Object edge = call(screenX, workspace, index);
        // Fall back to the current scroll when the page's scroll offset
        // cannot be computed.
        int restX = edge instanceof Integer ? (Integer) edge : workspace.getScrollX();
        Arm arm = new Arm(workspace, (Boolean) enabled, down, restX);
        arms.put(self, arm);
        // Both maps have to be filled together, because restore removes from both.
        workspaces.put(workspace, arm);
    }

    private boolean normalDesktop(Activity self) {
        // NORMAL is a static field, so it is read with a null instance.
        Object idle = read(normal, null);
        return idle != null && self.hasWindowFocus() && !self.isFinishing()
                && !self.isDestroyed()
                && Boolean.TRUE.equals(call(isNormal, self, idle))
                && Boolean.FALSE.equals(call(isEditing, self))
                && Boolean.FALSE.equals(call(isLoading, self))
                && call(openedFolder, self) == null;
    }

    /**
     * Decides at UP, before the stock handler has moved the workspace, whether the gesture counts
     * as a short edge turn when the native push did not fire.
     */
    private boolean shortTurn(Activity self, MotionEvent up) {
        Arm arm = arms.get(self);
        // Without the optional getTouchState handle this test is always false, and only the native
        // push hook can open the page.
        if (arm == null || touchState == null || up.getPointerCount() != 1
                || !normalDesktop(self)) return false;
        Object index = read(nativeIndex, arm.view);
        Object count = call(screens, arm.view);
        if (!(index instanceof Integer) || !(count instanceof Integer)
                || !NativeEdgeGate.isLastPage((Integer) index, (Integer) count)
                || !Integer.valueOf(1).equals(call(touchState, arm.view))) {
            return false;
        }
        float density = self.getResources().getDisplayMetrics().density;
        // dx is leftward travel and dy downward travel, both in dp. For example, with density
        // 2.75, startX 1000 and up.getX() 725, dx = 275 / 2.75 = 100.
        float dx = (arm.startX - up.getX()) / density;
        float dy = (up.getY() - arm.startY) / density;
        // The time argument is in milliseconds, since both values are MotionEvent event times.
        return NativeEdgeGate.shortTurn(dx, dy, up.getEventTime() - arm.startTime);
    }

    private static void runOnMain(Runnable work) {
        Looper mainLooper = Looper.getMainLooper();
        // On the main thread the work runs inline. From any other thread it is posted to the front
        // of the main queue, so it runs before messages already waiting there.
        if (Looper.myLooper() == mainLooper) work.run();
        else new Handler(mainLooper).postAtFrontOfQueue(work);
    }

    private void releaseBeforeOverview(Activity self) {
        runOnMain(() -> {
            try {
                closeLayerCheck(self);
                close(self);
                restore(self);
            } catch (RuntimeException | LinkageError failure) {
                warn(failure);
            }
        });
    }

    private void end(Activity self, boolean shortEdge) {
        // restore always runs first, so the push flag is back to its prior value whether or not
        // the page opens.
        Arm arm = restore(self);
        // Opens only if the native push fired (arm.edge) or the short-turn test passed.
        if (arm == null || (!arm.edge && !shortEdge)) return;
        Object request = new Object();
        pendingOpen.put(self, request);
        View anchor = self.getWindow().getDecorView();
        // Two async hops follow, a decor-view post and then the prepareApps callback, and each
        // checks that the token is still current.
        anchor.post(() -> {
            if (pendingOpen.get(self) != request) return;
            try {
                LibraryPage.prepareApps(self, () -> {
                    if (pendingOpen.get(self) != request) return;
                    pendingOpen.remove(self);
                    // Conditions are checked again because the desktop can change while the app
                    // list is prepared.
                    if (!normalDesktop(self) || layerChecks.containsKey(self)
                            || pages.containsKey(self)) return;
                    Object current = call(getWorkspace, self);
                    Object index = read(nativeIndex, arm.view);
                    Object count = call(screens, arm.view);
                    // Opens only on the same workspace view that was armed, and only while it is
                    // still on its last page.
                    if (current == arm.view && index instanceof Integer
                            && count instanceof Integer
                            && NativeEdgeGate.isLastPage(
                            (Integer) index, (Integer) count)) {
                        try {
                            show(self, arm);
                        } catch (RuntimeException | LinkageError failure) {
                            // close undoes whatever part of the session show had already put in
                            // place before it failed.
                            close(self);
                            warn(failure);
                        }
                    }
                });
            } catch (RuntimeException | LinkageError failure) {
                pendingOpen.remove(self);
                warn(failure);
            }
        });
    }

    /**
     * Returns the removed arm, or null when none was armed, which end uses to decide whether
     * anything can open.
     */
    private Arm restore(Object self) {
        Arm arm = arms.remove(self);
        if (arm == null) return null;
        workspaces.remove(arm.view);
        VelocityTracker vt = arm.velocity;
        // Velocity is in px per second (units 1000), capped at the scaled maximum fling velocity.
        vt.computeCurrentVelocity(1000, ViewConfiguration.get(
                arm.view.getContext()).getScaledMaximumFlingVelocity());
        // A leftward fling has negative X velocity and is stored as positive speed, while a
        // rightward one becomes 0. For example, -1200 px/s gives releaseSpeed 1200.
        arm.releaseSpeed = Math.max(0f, -vt.getXVelocity(arm.pointer));
        // The tracker is recycled here. This is safe only because the arm was removed from arms
        // first, so restore cannot reach it twice.
        vt.recycle();
        try {
            // Puts back the push setting that was read in arm, whatever it was.
            enablePush.invoke(arm.view, arm.prior);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            warn(failure);
        }
        return arm;
    }

    private void show(Activity self, Arm arm) {
        View content = self.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) content;
        // A root that has not been laid out yet gives a zero width, which would break the
        // progress-to-pixel math, so nothing is opened.
        if (root.getWidth() <= 0) return;
        // Mount inside the launcher's shortcut menu layer when it is present,
        // otherwise directly in the content root.
        FrameLayout mount = findGlassScene(self, root);
        if (mount == null) mount = root;
        // PageSession takes its width from the mount, and the whole transition is scaled by that
        // width.
        PageSession s = new PageSession(self, root, mount, arm);
        pages.put(self, s);
        // The native icon menu is only connected when mounted in the layer.
        NativeIconMenu nativeMenus = mount == root ? null
                : NativeIconMenu.connect(self, mount);
        s.menuBranch = nativeMenus == null ? null : nativeMenus.layerBranch();
        // collectForeground must run before rememberChrome, which records only views that lie
        // inside a hidden view.
        collectForeground(s);
        rememberChrome(s, call(dock, self), false);
        rememberChrome(s, call(homeSearch, self), false);
        rememberChrome(s, call(homeIndicator, arm.view), true);
        // The page gets three callbacks: animate closed, close at once, and start the layer check.
        s.page = new LibraryPage(self,
                () -> animate(s, false), () -> close(self),
                () -> startLayerCheck(self, root), nativeMenus);
        Window window = self.getWindow();
        s.nav = LibraryNav.open(window);
        // Whether the window already showed the wallpaper is recorded so close clears the flag
        // only if show added it.
        s.priorWallpaper = (window.getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0;
        if (!s.priorWallpaper) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        }
        // Hide the moved launcher views from accessibility while the page is
        // open; their previous setting is restored on close.
        for (Hidden hidden : s.hidden) {
            hidden.view.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // The prior clip setting is saved before forcing clipChildren, and clipChanged tells close
        // to restore it.
        s.priorClip = root.getClipChildren();
        s.clipChanged = true;
        root.setClipChildren(true);
        s.page.setPageMoving(true);
        // Native motion animates this invisible driver view; its translation
        // is read back as the page progress.
        s.driver = new View(self);
        s.driver.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        s.page.addView(s.driver, new FrameLayout.LayoutParams(1, 1));
        // Starts from the overscroll already reached: how far the workspace has scrolled past
        // restX when the page opens.
        applyProgress(s, AdjacentTransition.initialProgress(
                s.width, arm.view.getScrollX() - arm.restX));
        // addView at the menu branch's index puts the page just beneath that branch, so icon menus
        // draw above it; -1 appends at the top.
        int at = s.menuBranch == null ? -1 : s.mount.indexOfChild(s.menuBranch);
        s.mount.addView(s.page, at, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        s.page.requestFocus();
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // On API 33 and later, predictive back is routed to the page. If registration
                // fails, s.back stays null and close does not unregister anything.
                s.back = s.page::back;
                self.getOnBackInvokedDispatcher()
                        .registerOnBackInvokedCallback(
                                OnBackInvokedDispatcher.PRIORITY_DEFAULT, s.back);
            } catch (RuntimeException | LinkageError unavailable) {
                s.back = null;
            }
        }
        ViewTreeObserver observer = s.page.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                // The open animation starts on the first frame after the page is attached, unless
                // a motion has already begun (motionEpoch is still 0 only if none has).
                if (pages.get(self) == s && s.motionEpoch == 0) {
                    animate(s, true);
                }
                return true;
            }
        });
        report("In-launcher library opened; native glass scene="
                + (s.mount != root));
    }

    private FrameLayout findGlassScene(Activity self, FrameLayout root) {
        View view = self.findViewById(SHORTCUT_MENU_LAYER);
        // Accepts the layer only if its id and class name match and it is attached, shown and has
        // been laid out.
        if (!(view instanceof FrameLayout)
                || !"com.miui.home.launcher.ShortcutMenuLayer".equals(
                view.getClass().getName())
                || !view.isAttachedToWindow() || !view.isShown()
                || view.getWidth() <= 0) {
            return null;
        }
        // It must also be a descendant of root, or the mount would sit outside the content view.
        for (ViewParent parent = view.getParent(); parent instanceof View;
                parent = parent.getParent()) {
            if (parent == root) return (FrameLayout) view;
        }
        return null;
    }

    /**
     * Walks from the mount up to root. At each level it records every child except the branch that
     * leads to the mount and the menu branch. For example, for root > A > layer it collects the
     * layer's children, then A's other children, then root's other children. At the mount level,
     * when the mount is not root, the DESKTOP_BACKGROUND child is left in place.
     */
    private void collectForeground(PageSession session) {
        ViewGroup parent = session.mount;
        ViewGroup branch = null;
        while (true) {
            for (int index = 0; index < parent.getChildCount(); index++) {
                View child = parent.getChildAt(index);
                if (child != branch && child != session.menuBranch
                        && (parent != session.mount
                        || session.mount == session.root
                        || child.getId() != DESKTOP_BACKGROUND)) {
                    session.hidden.add(new Hidden(parent, child));
                }
            }
            if (parent == session.root) break;
            branch = parent;
            // The cast holds because findGlassScene proved that every ancestor up to root is a
            // View inside root.
            parent = (ViewGroup) parent.getParent();
        }
    }

    /**
     * The page session is closed first; a layer check and an open page never coexist.
     */
    private void startLayerCheck(Activity self, FrameLayout root) {
        close(self);
        closeLayerCheck(self);
        FrameLayout glassLayer = findGlassScene(self, root);
        if (glassLayer == null) {
            Toast.makeText(self, ReleaseUi.text(self, "Слой рабочего стола не найден",
                    "Launcher layer not found"), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            FolderLayerCheck check = new FolderLayerCheck(
                    self, root, glassLayer,
                    () -> closeLayerCheck(self));
            layerChecks.put(self, check);
            check.open();
        } catch (RuntimeException | LinkageError failure) {
            closeLayerCheck(self);
            warn(failure);
        }
    }

    private boolean closeLayerCheck(Object self) {
        FolderLayerCheck check = layerChecks.remove(self);
        if (check == null) return false;
        check.close();
        return true;
    }

    /**
     * Records a chrome view only once: nested duplicates are skipped, and it must lie inside a
     * hidden view. direct means the view is itself hidden and already moves with the drift.
     * scrollAnchored needs both the flag and the workspace as its parent.
     */
    private static void rememberChrome(
            PageSession session, Object object, boolean anchored) {
        if (!(object instanceof View)) return;
        View view = (View) object;
        for (Chrome known : session.chrome) {
            if (isWithin(view, known.view) || isWithin(known.view, view)) return;
        }
        for (Hidden hidden : session.hidden) {
            if (isWithin(view, hidden.view)) {
                session.chrome.add(new Chrome(view, hidden.view == view,
                        anchored && view.getParent() == session.workspace));
                return;
            }
        }
    }

    private static boolean isWithin(View view, View ancestor) {
        while (view != null) {
            if (view == ancestor) return true;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Progress is clamped first, and every translation is derived from it. A view that has been
     * reparented since the session began is left alone.
     */
    private void applyProgress(PageSession session, float progress) {
        session.progress = AdjacentTransition.clamp(progress);
        float drift = AdjacentTransition.home(session.width, session.progress);
        for (Hidden hidden : session.hidden) {
            if (hidden.view.getParent() == hidden.parent) {
                hidden.view.setTranslationX(hidden.baseX + drift);
            }
        }
        if (session.workspace.getParent() == session.workspaceParent) {
            boolean directHidden = false;
            for (Hidden hidden : session.hidden) {
                if (hidden.view == session.workspace) {
                    directHidden = true;
                    break;
                }
            }
            // Follow the workspace's own scroll; add the drift only when the
            // workspace itself is one of the hidden views.
            session.workspace.setTranslationX(session.workspaceX
                    + (directHidden ? drift : 0f)
                    + session.workspace.getScrollX() - session.restX);
        }
        for (Chrome chrome : session.chrome) {
            if (chrome.view.getParent() == chrome.parent) {
                if (chrome.scrollAnchored) {
                    chrome.view.setTranslationX(PageIndicatorPosition.duringTransition(
                            session.restX, drift));
                } else {
                    chrome.view.setTranslationX(chrome.baseX
                            + (chrome.direct ? 0f : -drift));
                }
                chrome.view.setTransitionAlpha(
                        chrome.baseAlpha * AdjacentTransition.chromeAlpha(session.progress));
            }
        }
        if (session.page != null) {
            session.page.setTranslationX(AdjacentTransition.library(
                    session.width, session.progress));
        }
    }

    private void animate(PageSession s, boolean open) {
        // Does nothing once the session has been closed or replaced.
        if (pages.get(s.host) != s) return;
        // Closing dismisses any icon menu shown over the page first.
        if (!open && s.page != null) s.page.dismissNativeIconMenu();
        stopMotion(s);
        // Raising the epoch invalidates frame callbacks and animator listeners from earlier
        // motions.
        final int epoch = ++s.motionEpoch;
        final float end = open ? 1f : 0f;
        // Jumps straight to the end when animators are disabled or progress is already within
        // 0.003 of the target.
        if (!ValueAnimator.areAnimatorsEnabled()
                || Math.abs(s.progress - end) < 0.003f) {
            finishMotion(s, epoch, end);
            return;
        }
        s.page.setPageMoving(true);
        // The driver holds progress in pixels. For example, width 1080 at progress 0.25 puts it at
        // 270, with the target at 0 or 1080.
        s.driver.setTranslationX(s.progress * s.width);
        final float startSpeed = open
                ? Math.min(s.releaseSpeed, s.width * 3f) : 0f;
        if (pageMotion != null
                && pageMotion.start(s.driver, end * s.width, startSpeed)) {
            s.nativeAnimating = true;
            final long started = SystemClock.uptimeMillis();
            s.frame = new Runnable() {
                @Override public void run() {
                    if (pages.get(s.host) != s || s.motionEpoch != epoch) return;
                    long elapsed = SystemClock.uptimeMillis() - started;
                    float value = s.driver.getTranslationX();
                    // Finishes once at least 95 ms have passed and the driver is within 1 px of
                    // the target.
                    if (elapsed >= 95L
                            && Math.abs(value - end * s.width) < 1f) {
                        finishMotion(s, epoch, end);
                        return;
                    }
                    // If the native motion has not moved the driver at all,
                    // cancel it and fall back to a value animator.
                    if (elapsed >= 115L
                            && Math.abs(value - s.progress * s.width) < 0.01f
                            && Math.abs(value - s.motionStartPx) < 0.01f) {
                        stopMotion(s);
                        fallback(s, epoch, end);
                        return;
                    }
                    // Hard stop at 750 ms, whatever the driver shows.
                    if (elapsed >= 750L) {
                        finishMotion(s, epoch, end);
                        return;
                    }
                    applyProgress(s, value / s.width);
                    s.page.postOnAnimation(this);
                }
            };
            s.motionStartPx = s.driver.getTranslationX();
            s.page.postOnAnimation(s.frame);
            return;
        }
        fallback(s, epoch, end);
    }

    private void fallback(
            final PageSession s, final int epoch, final float stop) {
        ValueAnimator movement = ValueAnimator.ofFloat(s.progress, stop);
        s.animator = movement;
        // Duration scales with the distance left, 330 ms for a full width, with a floor of 110 ms.
        // For example, a gap of 0.75 gives 248 ms and a gap of 0.2 gives 110 ms.
        movement.setDuration(Math.max(110,
                Math.round(Math.abs(s.progress - stop) * 330f)));
        movement.setInterpolator(new PathInterpolator(
                0.2f, 0.5f, 0.22f, 1f));
        movement.addUpdateListener(anim -> {
            // The identity checks ignore updates and end events from an animator that stopMotion
            // has replaced or cancelled.
            if (s.animator == movement) {
                applyProgress(s, (float) anim.getAnimatedValue());
            }
        });
        movement.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (s.animator == movement) {
                    finishMotion(s, epoch, stop);
                }
            }
        });
        movement.start();
    }

    private void finishMotion(
            PageSession s, int epoch, float end) {
        // A stale epoch or a closed session ends nothing.
        if (pages.get(s.host) != s || s.motionEpoch != epoch) return;
        stopMotion(s);
        applyProgress(s, end);
        // Reaching 0 means the page is fully closed, so the session is torn down; otherwise the
        // page is marked settled.
        if (end == 0f) close(s.host);
        else s.page.setPageMoving(false);
    }

    private void stopMotion(PageSession s) {
        if (s.frame != null) {
            s.page.removeCallbacks(s.frame);
            s.frame = null;
        }
        if (s.nativeAnimating) {
            s.nativeAnimating = false;
            pageMotion.stop();
        }
        ValueAnimator animation = s.animator;
        // s.animator is cleared before cancel, so the onAnimationEnd this fires fails the identity
        // check and does not finish the motion again.
        s.animator = null;
        if (animation != null) animation.cancel();
    }

    /**
     * Safe to call repeatedly: pages.remove returns null after the first call. It also drops any
     * pending open for the key.
     */
    private void close(Object key) {
        pendingOpen.remove(key);
        PageSession s = pages.remove(key);
        if (s == null) return;
        // Drop any icon menu and open category before tearing the page down.
        if (s.page != null) {
            s.page.dismissNativeIconMenu();
            s.page.clearCategory();
        }
        stopMotion(s);
        // The workspace gets its original translation back only if it still has its original
        // parent.
        if (s.workspace.getParent() == s.workspaceParent) {
            s.workspace.setTranslationX(s.workspaceX);
        }
        if (Build.VERSION.SDK_INT >= 33 && s.back != null) {
            try {
                s.host.getOnBackInvokedDispatcher()
                        .unregisterOnBackInvokedCallback(s.back);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (s.page != null && s.page.getParent() == s.mount) {
            s.mount.removeView(s.page);
        }
        for (Hidden hidden : s.hidden) {
            if (hidden.view.getParent() == hidden.parent) {
                hidden.view.setTranslationX(hidden.baseX);
            }
            // Accessibility is restored only while the view still has the value show set, so a
            // value changed since then is kept.
            if (hidden.view.getImportantForAccessibility()
                    == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
                hidden.view.setImportantForAccessibility(hidden.access);
            }
        }
        boolean indicatorsMoved = false;
        for (Chrome chrome : s.chrome) {
            if (chrome.view.getParent() == chrome.parent) {
                if (chrome.scrollAnchored) {
                    // Scroll-anchored indicators are moved to the current scroll, and the
                    // positions are then recalculated through updateIndicatorPositions.
                    chrome.view.setTranslationX(s.workspace.getScrollX());
                    indicatorsMoved = true;
                } else {
                    chrome.view.setTranslationX(chrome.baseX);
                }
                chrome.view.setTransitionAlpha(chrome.baseAlpha);
            }
        }
        if (indicatorsMoved) {
            call(positionIndicators, s.workspace, s.workspace.getScrollX(), false);
        }
        if (s.clipChanged) s.root.setClipChildren(s.priorClip);
        // The wallpaper flag is cleared only if show added it.
        if (!s.priorWallpaper) {
            s.host.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        }
        if (s.nav != null) s.nav.restore();
        report("In-launcher library closed");
    }

    /**
     * Repaints the tiles of each open page once the module has recorded a launcher glass from the
     * launcher's own folders; the page's own tiles never count, so their repaint can't loop back
     * here. Hooks may run off the main thread, so the repaint is run on it.
     */
    private void refreshGlass() {
        runOnMain(() -> {
            for (PageSession session : pages.values()) {
                if (session.page != null) session.page.refreshGlass();
            }
        });
    }

    /**
     * Writes to logcat and to the framework log; a failure of the framework log is ignored.
     */
    private void report(String message) {
        Log.i(TAG, message);
        try {
            log(Log.INFO, TAG, message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private void warn(Throwable failure) {
        if (!logged) {
            logged = true;
            Log.w(TAG, "Library left unchanged", failure);
        }
    }

    /**
     * getDeclaredMethod finds only members declared on that exact class, not inherited ones, so
     * each lookup names the declaring class.
     */
    private static Method method(Class<?> type, String name, Class<?>... args)
            throws ReflectiveOperationException {
        Method candidate = type.getDeclaredMethod(name, args);
        candidate.setAccessible(true);
        return candidate;
    }

    private static Field field(Class<?> type, String name)
            throws ReflectiveOperationException {
        Field candidate = type.getDeclaredField(name);
        candidate.setAccessible(true);
        return candidate;
    }

    /**
     * Any failure, or a missing method, yields null, so callers have to test the result type
     * rather than expect an exception.
     */
    private static Object call(Method method, Object self, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(self, args);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * A null self reads a static field.
     */
    private static Object read(Field field, Object self) {
        try {
            return field.get(self);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Any I/O error, a missing entry or a mismatch returns false, which blocks all hooks.
     */
    private boolean verifiedLauncher(String sourceDir) {
        try (ZipFile apk = new ZipFile(sourceDir)) {
            // Dex sizes and CRCs of the supported launcher build.
            return entry(apk, "classes.dex", 8970076L, 2961142932L)
                    && entry(apk, "classes2.dex", 7945636L, 552378854L)
                    && entry(apk, "classes3.dex", 2482508L, 2903900748L);
        } catch (Exception failure) {
            return false;
        }
    }

    private static boolean entry(ZipFile apk, String name, long size, long crc) {
        ZipEntry entry = apk.getEntry(name);
        // Size and CRC come from the zip directory; an unknown size (-1) never matches.
        return entry != null && entry.getSize() == size && entry.getCrc() == crc;
    }

    /**
     * Snapshot of a moved launcher view taken when the session opens: its translation and
     * accessibility setting are restored on close.
     */
    private static final class Hidden {
        final ViewGroup parent;
        final View view;
        final float baseX;
        final int access;

        Hidden(ViewGroup parent, View view) {
            this.parent = parent;
            this.view = view;
            baseX = view.getTranslationX();
            access = view.getImportantForAccessibility();
        }
    }

    /**
     * The parent is recorded so a chrome view that has been reparented is left untouched by later
     * updates.
     */
    private static final class Chrome {
        final View view;
        final ViewParent parent;
        final float baseX;
        final float baseAlpha;
        final boolean direct;
        final boolean scrollAnchored;

        Chrome(View view, boolean direct, boolean scrollAnchored) {
            this.view = view;
            this.parent = view.getParent();
            this.baseX = view.getTranslationX();
            this.baseAlpha = view.getTransitionAlpha();
            this.direct = direct;
            this.scrollAnchored = scrollAnchored;
        }
    }

    /**
     * Lives from DOWN to restore. The tracker is obtained here and recycled in restore; edge is
     * set by the push hook and releaseSpeed by restore.
     */
    private static final class Arm {
        final ViewGroup view;
        final boolean prior;
        final float startX, startY;
        final long startTime;
        final int pointer, restX;
        final VelocityTracker velocity = VelocityTracker.obtain();
        boolean edge;
        float releaseSpeed;

        Arm(ViewGroup view, boolean prior, MotionEvent down,
                int restX) {
            this.view = view;
            this.prior = prior;
            startX = down.getX();
            startY = down.getY();
            startTime = down.getEventTime();
            pointer = down.getPointerId(0);
            velocity.addMovement(down);
            this.restX = restX;
        }
    }

    /**
     * One open page per activity. It holds everything close has to restore and the state of the
     * current motion.
     */
    private static final class PageSession {
        final Activity host;
        final FrameLayout root, mount;
        final int width;
        final ViewGroup workspace;
        final ViewParent workspaceParent;
        final float workspaceX;
        final int restX;
        final float releaseSpeed;
        final ArrayList<Hidden> hidden = new ArrayList<>();
        final ArrayList<Chrome> chrome = new ArrayList<>();
        LibraryPage page;
        LibraryNav nav;
        /**
         * priorWallpaper starts true so close clears FLAG_SHOW_WALLPAPER only after show has
         * recorded that it added it.
         */
        boolean priorClip, priorWallpaper = true, clipChanged;
        OnBackInvokedCallback back;
        ValueAnimator animator;
        Runnable frame;
        View driver;
        boolean nativeAnimating;
        View menuBranch;
        /**
         * Raised by each animate call; 0 means no motion has started yet.
         */
        int motionEpoch;
        float progress;
        float motionStartPx;

        PageSession(Activity host, FrameLayout root, FrameLayout mount, Arm arm) {
            this.host = host;
            this.root = root;
            this.mount = mount;
            width = mount.getWidth();
            workspace = arm.view;
            workspaceParent = workspace.getParent();
            workspaceX = workspace.getTranslationX();
            restX = arm.restX;
            releaseSpeed = arm.releaseSpeed;
        }
    }
}
