/*
 * The module's hooks on the stand-in launcher: install, opening by the push and by a short turn,
 * closing, warming the app list, the launcher's icon menu and the folder layer check.
 */
package io.github.torratia.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miui.home.launcher.LauncherState;
import com.miui.home.launcher.Workspace;
import com.miui.home.recents.OverviewState;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test runs under Robolectric with a new InLauncher built in setUp, so the module is already
 * installed and the launcher activity is set up, focused and idled before any test body runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHooksTest {
    private InLauncher in;

    @Before public void setUp() throws Exception {
        // Mail is installed before InLauncher is built, because the constructor clears the static
        // app list; later tests expect Mail among the apps and find its icon by that label.
        InLauncher.installApp("org.example.mail", "Mail", 1000L, -1);
        in = new InLauncher();
    }

    @Test public void installResolvesEveryRequiredMember() {
        // Only the log line and a floor of eight hooks are checked, so adding hooks keeps this
        // passing while losing any below eight fails it.
        assertTrue(XposedFramework.log().contains("HyperOSAppLibrary: Ready; native ScreenView "
                + "edge, stock touch events passed unchanged"));
        assertTrue(XposedFramework.hookCount() >= 8);
    }

    @Test public void missingRequiredMemberUndoesEveryHook() throws Exception {
        ClassLoader full = getClass().getClassLoader();
        // This loader delegates to the full one but refuses any class whose name ends in
        // .LauncherStateManager, so the lookup that needs it fails during install.
        ClassLoader lacking = new ClassLoader(full) {
            @Override protected Class<?> loadClass(String name, boolean resolve)
                    throws ClassNotFoundException {
                if (name.endsWith(".LauncherStateManager")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // The module itself is loaded with the full loader; only the package handed to install
        // carries the refusing one.
        LibraryModule module = (LibraryModule) XposedFramework.load(full, "com.miui.home",
                "com.miui.home", new ApplicationInfo(), full).get(0);
        module.install(XposedFramework.packageReady("com.miui.home", new ApplicationInfo(),
                lacking));
        // The test expects no hooks at all afterwards, not just fewer, and a log line naming the
        // exception's simple class name.
        assertEquals(0, XposedFramework.hookCount());
        assertTrue(XposedFramework.log().contains(
                "HyperOSAppLibrary: Integration unavailable: ClassNotFoundException"));
    }

    @Test public void pushPastLastScreenOpensPage() throws Exception {
        // Read before the push: the indicator is expected at restX minus home's drift of -width,
        // so restX 2160 in a 1080 px layer gives 3240.
        int restX = in.launcher.getWorkspace().calcScrollXByIndex(2);
        LibraryPage page = in.pushOpen();
        assertNotNull(page);
        ViewGroup layer = in.launcher.getShortcutMenuLayer();
        View home = (View) in.launcher.getWorkspace().getParent();
        int width = layer.getWidth();
        // Mounted beneath the menu's branch, and slid fully in.
        assertSame(layer, page.getParent());
        // The page's index plus one is the last index, so exactly one child sits above the page in
        // the layer.
        assertEquals(layer.indexOfChild(page) + 1, layer.getChildCount() - 1);
        assertEquals(0f, page.getTranslationX(), 0.5f);
        // Page at zero and home one full width to the left is the fully open end of the slide.
        assertEquals(-width, home.getTranslationX(), 0.5f);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS,
                home.getImportantForAccessibility());
        // Hot seats, search bar and indicator stay in place and fade.
        for (View chrome : new View[]{in.launcher.getHotSeats(),
                in.launcher.getSearchBarContainer()}) {
            // Plus width is the opposite of home's -width drift, the same offset the indicator
            // check below applies; alpha 0 means fully faded.
            assertEquals(width, chrome.getTranslationX(), 0.5f);
            assertEquals(0f, chrome.getTransitionAlpha(), 0.01f);
        }
        View indicator = in.launcher.getWorkspace().getScreenIndicator();
        assertEquals(restX + width, indicator.getTranslationX(), 0.5f);
        assertEquals(0f, indicator.getTransitionAlpha(), 0.01f);
        // Wallpaper showing and a transparent navigation bar while open;
        // everyCloseRestoresTheLauncher expects both undone.
        assertTrue((in.launcher.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        assertEquals(Color.TRANSPARENT, in.launcher.getWindow().getNavigationBarColor());
    }

    @Test public void pushOpensNothingOutsideThePlainLastScreen() throws Exception {
        // Each case below must leave no page after a 500 ms settle, and each flag is cleared
        // before the next case so only one condition differs at a time.
        Workspace workspace = in.launcher.getWorkspace();
        int middle = workspace.getHeight() / 2;
        int width = workspace.getWidth();
        // Another screen.
        workspace.setCurrentScreen(0);
        in.swipe(width * 0.9f, middle, width * 0.3f, middle, 6, 16);
        assertClosedAfterWait();
        // A second finger.
        in.lastScreen();
        in.touch(MotionEvent.ACTION_DOWN, width * 0.9f, middle);
        in.secondFinger(width * 0.5f, middle);
        // The first finger still goes from 0.9 to 0.3 of the width in 0.1 steps, the same path
        // pushOpen takes, so only the second finger differs.
        for (int step = 1; step <= 6; step++) {
            in.touch(MotionEvent.ACTION_MOVE, width * (0.9f - step * 0.1f), middle);
        }
        in.touch(MotionEvent.ACTION_UP, width * 0.3f, middle);
        assertClosedAfterWait();
        // A folder open, then editing.
        in.launcher.setOpenedFolder(new View(in.launcher));
        in.pushOpen();
        assertClosedAfterWait();
        in.launcher.setOpenedFolder(null);
        in.launcher.setEditing(true);
        in.pushOpen();
        assertClosedAfterWait();
        in.launcher.setEditing(false);
        // Landscape.
        RuntimeEnvironment.setQualifiers("+land");
        in.pushOpen();
        assertClosedAfterWait();
    }

    @Test public void shortQuickTurnAtTheEdgeOpensPage() throws Exception {
        Workspace workspace = in.launcher.getWorkspace();
        int middle = workspace.getHeight() / 2;
        float start = workspace.getWidth() * 0.9f;
        in.lastScreen();
        // Slow, then mostly vertical: neither opens.
        in.swipe(start, middle, start - 50, middle, 5, 240);
        assertClosedAfterWait();
        in.swipe(start, middle, start - 50, middle + 80, 4, 16);
        assertClosedAfterWait();
        // Four 16 ms steps straight left is the one expected to open.
        in.swipe(start, middle, start - 50, middle, 4, 16);
        assertTrue(InLauncher.waitFor(() -> in.page() != null));
        // The page opens without the native right-edge push being logged, so this opening comes
        // from the short turn.
        assertFalse(XposedFramework.log().contains("HyperOSAppLibrary: Native right-edge push"));
    }

    @Test public void everyCloseRestoresTheLauncher() throws Exception {
        View home = (View) in.launcher.getWorkspace().getParent();
        int navigationColor = in.launcher.getWindow().getNavigationBarColor();
        // Five closers: back with a 1 s settle, pause then resume, a new MAIN intent, recents from
        // the nav stub, and the overview state.
        List<Runnable> closers = List.of(
                () -> {
                    in.launcher.onBackPressed();
                    InLauncher.settle(1000);
                },
                () -> in.controller.pause().resume(),
                () -> in.controller.newIntent(new Intent(Intent.ACTION_MAIN)),
                () -> in.launcher.getNavStub().showRecents(),
                () -> in.launcher.getStateManager().goToState(OverviewState.OVERVIEW));
        for (Runnable close : closers) {
            // The last closer leaves the launcher in overview, so each round returns to NORMAL and
            // regains focus before pushOpen must succeed again.
            in.launcher.getStateManager().goToState(LauncherState.NORMAL);
            in.controller.windowFocusChanged(true);
            assertNotNull(in.pushOpen());
            close.run();
            InLauncher.idle();
            assertNull(in.page());
            // Zero tolerance: restoration must be exact, not merely close.
            assertEquals(0f, home.getTranslationX(), 0f);
            assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO,
                    home.getImportantForAccessibility());
            assertEquals(0f, in.launcher.getHotSeats().getTranslationX(), 0f);
            assertEquals(1f, in.launcher.getSearchBarContainer().getTransitionAlpha(), 0f);
            Workspace workspace = in.launcher.getWorkspace();
            // The indicator's translation must equal the workspace scroll again, its rest
            // position.
            assertEquals(workspace.getScrollX(), workspace.getScreenIndicator().getTranslationX(),
                    0f);
            assertEquals(0, in.launcher.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            assertEquals(navigationColor, in.launcher.getWindow().getNavigationBarColor());
        }
    }

    @Test public void resumeWarmsTheAppList() throws Exception {
        // Cleared after setUp, so only the pause and resume can refill it, and the page must stay
        // closed while that happens.
        InLauncher.resetAppCache();
        in.controller.pause().resume();
        assertTrue(InLauncher.waitFor(() -> cachedApps() != null));
        // Mail is the app setUp installed; the entry's name field is read reflectively.
        assertEquals("Mail", field(cachedApps().get(0), "name", String.class));
        assertNull(in.page());
    }

    @Test public void longPressShowsLauncherMenuOverBlurredPage() throws Exception {
        LibraryPage page = in.pushOpen();
        // The icon is the ImageView described as Mail; its long click must be consumed.
        View icon = InLauncher.find(page, view -> view instanceof ImageView
                && "Mail".contentEquals(String.valueOf(view.getContentDescription())));
        assertTrue(icon.performLongClick());
        View menu = in.launcher.getShortcutMenuLayer().getShortcutMenu();
        assertTrue(InLauncher.waitFor(() -> menu.getVisibility() == View.VISIBLE));
        InLauncher.settle(500);
        ViewGroup rows = (ViewGroup) menu;
        // Three rows are expected, one per action below.
        assertEquals(3, rows.getChildCount());
        assertNotNull(InLauncher.withText(menu, "App info"));
        assertNotNull(InLauncher.withText(menu, "Uninstall"));
        assertNotNull(InLauncher.withText(menu, "Share"));
        // menuBlurStep is positive while the menu shows and returns to 0 once it is dismissed.
        assertTrue(field(page, "menuBlurStep", Integer.class) > 0);
        // A tap elsewhere dismisses it; so does back, the second time.
        int bottom = in.launcher.getShortcutMenuLayer().getHeight() - 10;
        in.touch(MotionEvent.ACTION_DOWN, 10, bottom);
        in.touch(MotionEvent.ACTION_UP, 10, bottom);
        InLauncher.settle(1000);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(0, (int) field(page, "menuBlurStep", Integer.class));
        assertTrue(icon.performLongClick());
        assertTrue(InLauncher.waitFor(() -> menu.getVisibility() == View.VISIBLE));
        in.launcher.onBackPressed();
        InLauncher.settle(1000);
        assertEquals(View.GONE, menu.getVisibility());
        // Back closes the menu but leaves the same page mounted.
        assertSame(page, in.page());
    }

    @Test public void withoutMenuLayerThePageSaysSo() throws Exception {
        // With its id cleared the layer is expected to be treated as absent, so the long press
        // gives a toast instead of the menu.
        in.launcher.getShortcutMenuLayer().setId(View.NO_ID);
        LibraryPage page = in.pushOpen();
        View icon = InLauncher.described(page, "Mail");
        assertTrue(icon.performLongClick());
        assertEquals("The launcher menu is unavailable here", ShadowToast.getTextOfLatestToast());
    }

    @Test public void layerCheckMovesSampleBetweenLayers() throws Exception {
        ViewGroup content = in.launcher.findViewById(android.R.id.content);
        ViewGroup layer = in.launcher.getShortcutMenuLayer();
        // Three rounds end differently: the Close button, back, then pause and resume; each must
        // detach the sample and remove the Close button.
        for (int ending = 0; ending < 3; ending++) {
            in.controller.windowFocusChanged(true);
            compareLayers(in.pushOpen());
            // Comparing layers closes the page first.
            assertNull(in.page());
            View toggle = InLauncher.withText(content, "Library layer ↔");
            // After compareLayers the sample is the second-to-last child of the content view.
            ImageView sample = (ImageView) content.getChildAt(content.getChildCount() - 2);
            // The first click moves the sample into the launcher's layer and flips the label; the
            // second moves it back.
            toggle.performClick();
            InLauncher.idle();
            assertSame(layer, sample.getParent());
            assertNotNull(InLauncher.withText(content, "Launcher layer ↔"));
            toggle.performClick();
            InLauncher.idle();
            assertSame(content, sample.getParent());
            if (ending == 0) InLauncher.withText(content, "Close").performClick();
            else if (ending == 1) in.launcher.onBackPressed();
            else in.controller.pause().resume();
            InLauncher.idle();
            assertNull(sample.getParent());
            assertNull(InLauncher.withText(content, "Close"));
        }
    }

    @Test public void layerCheckWithoutLayerSaysSo() throws Exception {
        in.launcher.getShortcutMenuLayer().setId(View.NO_ID);
        compareLayers(in.pushOpen());
        assertEquals("Launcher layer not found", ShadowToast.getTextOfLatestToast());
    }

    /** Long-press the search bar, Glass diagnostics, Compare layers. */
    private static void compareLayers(LibraryPage page) {
        // Item 1 is Glass diagnostics and its neutral button is Compare layers.
        assertTrue(InLauncher.described(page, "App Library, search").performLongClick());
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        InLauncher.idle();
        AlertDialog diagnostics = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        diagnostics.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        InLauncher.idle();
    }

    private void assertClosedAfterWait() throws Exception {
        // 500 ms lets any opening animation that did start run before the check.
        InLauncher.settle(500);
        assertNull(in.page());
    }

    private static List<?> cachedApps() {
        try {
            // Failures become AssertionError, so callers and lambdas need no throws clause.
            Field cache = LibraryPage.class.getDeclaredField("cachedApps");
            cache.setAccessible(true);
            return (List<?>) cache.get(null);
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError(failure);
        }
    }

    private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        // Only fields declared on the owner's own class are found, not inherited ones; an int
        // field comes back boxed, so Integer.class casts it.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }
}
