/*
 * The library page's jobs as the module mounts it in the stand-in launcher: the folder grid,
 * opening and closing a folder, launching, search, folder and icon reordering, icon placement,
 * glass diagnostics and glass matching with the launcher's own folder.
 */
package io.github.torratia.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.home.common.utils.MiuixMaterialBlurUtilities;
import com.miui.home.folder.FolderIcon4x4NormalBackgroundDrawable;
import com.miui.home.folder.LauncherFolder2x2IconImageView;
import com.mods.center.LauncherSettingsHelper;

import miuix.core.util.HyperMaterialUtils;
import miuix.core.util.MaterialConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryPageTest {
    /**
     * in drives the launcher and the touches; page must be swapped after every pushOpen, because
     * launching an app or reopening drops the old page.
     */
    private InLauncher in;
    private LibraryPage page;

    /**
     * All nine apps are installed before pushOpen so the page lists them; install times rise from
     * 100 to 900, which fixes the Recently Added order.
     */
    @Before public void setUp() throws Exception {
        InLauncher.installApp("org.telegram.messenger", "Telegram", 100L, -1);
        InLauncher.installApp("ru.example.alice", "Алиса", 200L, -1);
        InLauncher.installApp("ru.example.yolka", "Ёлка", 300L, -1);
        InLauncher.installApp("ru.example.bank", "Банк", 400L, -1);
        // Only the game category is set here; the other apps pass -1, and the page still files the
        // 100 app under Communication.
        InLauncher.installApp("org.example.chess", "Chess", 500L, ApplicationInfo.CATEGORY_GAME);
        InLauncher.installApp("org.example.arcade", "Arcade", 600L, ApplicationInfo.CATEGORY_GAME);
        InLauncher.installApp("org.example.mail", "Mail", 700L, -1);
        InLauncher.installApp("org.example.eclair", "Éclair", 800L, -1);
        InLauncher.installApp("org.example.puzzle", "2048", 900L, ApplicationInfo.CATEGORY_GAME);
        in = new InLauncher();
        page = in.pushOpen();
    }

    @Test public void gridFilesAppsByCategoryNewestFirstThenBySize() throws Exception {
        // With the defaults, folder sizes decide: Recently Added 7, Other 5, Games 3,
        // Communication 1, largest first.
        assertEquals(List.of("Recently Added", "Other", "Games", "Communication"), folders());
        open("Recently Added");
        // Newest first by install time, 900 down to 300; only seven fit, so the apps installed at
        // 200 and 100 are left out.
        assertEquals(List.of("2048", "Éclair", "Mail", "Arcade", "Chess", "Банк", "Ёлка"),
                folderApps());
        // A saved order comes after: it is applied on the next open.
        prefs().edit().putString("category_order_v1", "[\"Общение\",\"Игры\"]").commit();
        reopen();
        assertEquals(List.of("Communication", "Games", "Recently Added", "Other"), folders());
    }

    @Test public void folderOpensFromLabelOrMiniGridAndClosesOnEmptySpaceOrBack()
            throws Exception {
        open("Other");
        // Cyrillic names come before Latin ones, Ё sorts with Е, and Éclair sorts with E, before
        // Mail.
        assertEquals(List.of("Алиса", "Банк", "Ёлка", "Éclair", "Mail"), folderApps());
        // Once open, the tile's mini icons behind the folder show again.
        for (ImageView mini : (ImageView[]) field("folderPreviews")) {
            assertEquals(1f, mini.getAlpha(), 0f);
        }
        // A tap four pixels above the page's bottom edge lands on empty space outside the open
        // folder, which closes it.
        tapAt(page.getWidth() / 2f, page.getHeight() - 4);
        // folderOverlay becomes null only after the close animation, so the test must settle
        // before checking.
        InLauncher.settle(1000);
        assertNull(field("folderOverlay"));
        // The tile is found by its content description, the second way to open a folder besides
        // its label.
        tap(InLauncher.described(page, "Open folder: Other"));
        InLauncher.settle(1000);
        assertNotNull(field("folderOverlay"));
        // Back closes only the folder; the page itself must stay, as the next two asserts check.
        in.launcher.onBackPressed();
        InLauncher.settle(1000);
        assertNull(field("folderOverlay"));
        assertNotNull(in.page());
    }

    @Test public void launchFromTileFolderAndSearchLeavesAtOnce() throws Exception {
        // The grid icon for the lone Communication app is found by its description.
        tap(InLauncher.described(page, "Telegram"));
        assertLaunched("org.telegram.messenger");
        // A launch closes the page, so each step reopens it and replaces page.
        page = in.pushOpen();
        open("Games");
        tap(InLauncher.withText((View) field("folderOverlay"), "Chess"));
        assertLaunched("org.example.chess");
        page = in.pushOpen();
        search("mail");
        ListView results = (ListView) field("searchResults");
        // Position 1 because row 0 of the results is the section header M.
        results.performItemClick(results.getChildAt(1), 1, 1);
        assertLaunched("org.example.mail");
        // An app that can't be started leaves a toast and the page.
        page = in.pushOpen();
        // checkActivities(true) makes a start fail when no activity resolves, and removing the
        // package leaves nothing to resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removePackage("org.telegram.messenger");
        tap(InLauncher.described(page, "Telegram"));
        // The toast quotes the app label in curly quotes.
        assertEquals("Could not open “Telegram”", ShadowToast.getTextOfLatestToast());
        assertNotNull(in.page());
    }

    @Test public void searchShowsSectionsInScriptOrderAndBackStepsOut() throws Exception {
        // An empty query lists every app under headers: Cyrillic sections first, then Latin, then
        // # for names that start with a digit.
        search("");
        assertEquals(List.of("А", "Алиса", "Б", "Банк", "Е", "Ёлка", "A", "Arcade", "C", "Chess",
                "E", "Éclair", "M", "Mail", "T", "Telegram", "#", "2048"), rows());
        // The match ignores case: ЁЛ finds Ёлка.
        search("ЁЛ");
        assertEquals(List.of("Е", "Ёлка"), rows());
        search("");
        // The letter rail jumps to its header.
        ViewGroup rail = (ViewGroup) field("rail");
        // Rail marks follow section order (А, Б, Е, …), so child 2 is Е, whose header is row 4 of
        // the results.
        View mark = rail.getChildAt(2);
        int[] at = new int[2];
        mark.getLocationInWindow(at);
        // The tap point is the mark's center in window coordinates, the same space center() gives
        // for other taps.
        tapAt(at[0] + mark.getWidth() / 2f, at[1] + mark.getHeight() / 2f);
        InLauncher.settle(100);
        ListView results = (ListView) field("searchResults");
        // Header 4 starts section Е; out of touch mode the list selects its first app instead.
        assertTrue(List.of(4, 5).contains(results.getFirstVisiblePosition()));
        // Back first hides the keyboard, then ends the search.
        InputMethodManager ime = in.launcher.getSystemService(InputMethodManager.class);
        // search() taps the search bar first, which brings up the soft keyboard.
        search("a");
        assertTrue(shadowOf(ime).isSoftInputVisible());
        in.launcher.onBackPressed();
        assertFalse(shadowOf(ime).isSoftInputVisible());
        // searching is still true after the first back, which only hid the keyboard.
        assertTrue((Boolean) field("searching"));
        in.launcher.onBackPressed();
        assertFalse((Boolean) field("searching"));
        search("a");
        // Cancel ends the search at once, without a keyboard step.
        tap(InLauncher.withText(page, "Cancel"));
        assertFalse((Boolean) field("searching"));
        assertNotNull(in.page());
    }

    @Test public void folderDraggedOntoAnotherIsSavedAndKept() throws Exception {
        // The drag starts on the Games label and ends on child 0 of Other's folder view, its tile,
        // not its label.
        View games = InLauncher.withText(page, "Games");
        View other = ((ViewGroup) InLauncher.withText(page, "Other").getParent()).getChildAt(0);
        float[] from = center(games);
        float[] to = center(other);
        in.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Waiting past the long-press timeout before any move arms the folder drag.
        InLauncher.settle(ViewConfiguration.getLongPressTimeout() + 50);
        // Eight equal steps move from the Games center to the Other tile; step 8 lands exactly on
        // the target.
        for (int step = 1; step <= 8; step++) {
            in.touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * step / 8,
                    from[1] + (to[1] - from[1]) * step / 8);
        }
        in.touch(MotionEvent.ACTION_UP, to[0], to[1]);
        InLauncher.settle(1000);
        // The whole order is stored as a JSON array of stored names, with Games now ahead of
        // Other.
        assertEquals(new JSONArray(List.of("Недавно добавленные", "Игры", "Другие", "Общение"))
                .toString(), prefs().getString("category_order_v1", null));
        assertEquals(List.of("Recently Added", "Games", "Other", "Communication"), folders());
        // Reopening rebuilds the grid from the preference, so the order must hold after reopening.
        reopen();
        assertEquals(List.of("Recently Added", "Games", "Other", "Communication"), folders());
    }

    @Test public void iconDraggedInsideFolderIsSavedAndKept() throws Exception {
        open("Other");
        View overlay = (View) field("folderOverlay");
        // iconAbove returns the icon over the label, since the drag must start on the icon.
        float[] from = center(iconAbove(overlay, "Алиса"));
        float[] to = center(iconAbove(overlay, "Ёлка"));
        in.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        InLauncher.settle(ViewConfiguration.getLongPressTimeout() + 20);
        for (int step = 1; step <= 6; step++) {
            in.touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * step / 6,
                    from[1] + (to[1] - from[1]) * step / 6);
        }
        // The finger rests 400 ms over the target cell before lifting, so the page can move the
        // icons before the drop.
        InLauncher.settle(400);
        in.touch(MotionEvent.ACTION_UP, to[0], to[1]);
        InLauncher.settle(1000);
        // Icon order is saved per folder under its stored name, as package names.
        JSONObject saved = new JSONObject(prefs().getString("category_icon_order_v1", "{}"));
        // Алиса is dropped on Ёлка's third cell: Банк and Ёлка move up one and Алиса takes third
        // place; the last two stay.
        assertEquals(List.of("ru.example.bank", "ru.example.yolka", "ru.example.alice",
                "org.example.eclair", "org.example.mail"), strings(saved.getJSONArray("Другие")));
        reopen();
        open("Other");
        assertEquals(List.of("Банк", "Ёлка", "Алиса", "Éclair", "Mail"), folderApps());
    }

    @Test public void placementMovesHidesAndShowsApps() throws Exception {
        // Move Mail to Games, then back to its own folder, which drops the override.
        placement("Mail", 0);
        choose("Games");
        open("Games");
        assertTrue(folderApps().contains("Mail"));
        in.launcher.onBackPressed();
        InLauncher.settle(1000);
        placement("Mail", 0);
        choose("Other");
        // Moving Mail back to its own folder leaves no overrides, so the stored map is an empty
        // object.
        assertEquals("{}", prefs().getString("icon_groups_v1", "{}"));
        // After a search, hide Chess: gone from the grid, Recently Added and the next search.
        search("");
        tap(InLauncher.withText(page, "Cancel"));
        placement("Chess", 1);
        open("Recently Added");
        // Chess was fifth in Recently Added before; hiding removes it there as well as from Games.
        assertFalse(folderApps().contains("Chess"));
        in.launcher.onBackPressed();
        InLauncher.settle(1000);
        search("");
        assertFalse(rows().contains("Chess"));
        tap(InLauncher.withText(page, "Cancel"));
        // Show it again.
        longPressSearchBar();
        // With an app hidden, the test expects menu item 1 to list hidden apps;
        // glassDiagnosticsShowsTraceAndClose, with none hidden, expects the same index to open
        // diagnostics.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        choose("Chess");
        search("");
        assertTrue(rows().contains("Chess"));
    }

    @Test public void glassDiagnosticsShowsTraceAndClose() throws Exception {
        View bar = longPressSearchBar();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog text must equal the trace built for the same search bar view.
        assertEquals(FolderRenderTrace.info(bar), shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the dismissal run before isShowing is checked.
        InLauncher.idle();
        assertFalse(dialog.isShowing());
    }

    @Test public void launcherFolderGlassRepaintsEveryVisibleTile() throws Exception {
        // Only tiles that are shown and laid out count, so hidden or empty ones don't skew the
        // per-tile counts below.
        List<ImageView> tiles = shownTiles();
        assertFalse(tiles.isEmpty());
        // The tile drawable keeps the launcher's own folder background in a private field named
        // system, read here by reflection.
        Field system = tiles.get(0).getDrawable().getClass().getDeclaredField("system");
        system.setAccessible(true);
        assertTrue(system.get(tiles.get(0).getDrawable())
                instanceof FolderIcon4x4NormalBackgroundDrawable);
        int[] calls = {0};
        // The interceptor counts every applyViewMaterial call and still calls proceed, so the
        // painting itself is unchanged.
        in.module.hook(HyperMaterialUtils.class.getMethod("applyViewMaterial", View.class,
                MaterialConfig.class)).intercept(chain -> {
                    calls[0]++;
                    return chain.proceed();
                });
        // The launcher view with this id carries the launcher's own glass; its color is the
        // reference the tiles must match.
        int day = color(in.launcher.findViewById(0x7f0a022e));
        RuntimeEnvironment.setQualifiers("+night");
        // The configuration change makes the launcher apply its glass again, which is what
        // repaints the tiles.
        in.controller.configurationChange(in.launcher.getResources().getConfiguration());
        InLauncher.idle();
        int night = color(in.launcher.findViewById(0x7f0a022e));
        assertTrue(day != night);
        for (ImageView tile : tiles) assertEquals(night, color(tile));
        // The launcher's own call, then one per tile: a tile's call does not repaint again.
        assertEquals(1 + tiles.size(), calls[0]);
    }

    @Test public void glassFromTheOtherThemeIsNotReused() throws Exception {
        int day = color(in.launcher.findViewById(0x7f0a022e));
        // The theme turns before the launcher re-applies its glass.
        RuntimeEnvironment.setQualifiers("+night");
        // Reopening under night qualifiers paints the tiles under the new theme with no
        // configuration change sent.
        reopen();
        View probe = new View(in.launcher);
        // A fresh view given the search indicator material shows the current night color for
        // comparison.
        HyperMaterialUtils.applyViewMaterial(probe,
                MiuixMaterialBlurUtilities.getSearchIndicatorMaterial());
        assertTrue(color(probe) != day);
        for (ImageView tile : shownTiles()) assertEquals(color(probe), color(tile));
    }

    @Test public void glassySettingOffLeavesTilesPlainAndReadsStandard() throws Exception {
        // The setting is global, so finally turns it back on for the other tests even if an assert
        // fails.
        LauncherSettingsHelper.setUseGlassyBlur(false);
        try {
            reopen();
            // With glass off, a tile gets no background at all rather than a plain color.
            for (ImageView tile : shownTiles()) assertNull(tile.getBackground());
            longPressSearchBar();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
            assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()
                    .toString().contains("Launcher style: standard"));
        } finally {
            LauncherSettingsHelper.setUseGlassyBlur(true);
        }
    }

    /** The page's glass tiles that show now. */
    private List<ImageView> shownTiles() {
        List<ImageView> tiles = new ArrayList<>();
        // The visitor returns false for every view so the walk doesn't stop at the first match and
        // collects every tile.
        InLauncher.find(page, view -> {
            if (view instanceof LauncherFolder2x2IconImageView && view.isShown()
                    && view.getWidth() > 0) tiles.add((ImageView) view);
            return false;
        });
        return tiles;
    }

    private static int color(View view) {
        // Works only on views whose background is a ColorDrawable; any other background fails the
        // cast and a missing one throws.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private View longPressSearchBar() {
        View bar = InLauncher.described(page, "App Library, search");
        // performLongClick returns true only when a listener handled it, so this checks the bar
        // has a long-press menu.
        assertTrue(bar.performLongClick());
        return bar;
    }

    /** Icon placement, then the app, then the action: 0 moves, 1 hides. */
    private void placement(String app, int action) {
        longPressSearchBar();
        // Item 0 of the search bar menu starts icon placement; choose then picks the app by name.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        choose(app);
        // action indexes the dialog that opens after the app is picked: 0 moves, 1 hides.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(action);
        InLauncher.idle();
    }

    /** Picks an item by its text in the newest dialog. */
    private static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf lets items of any type be matched by their text.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                InLauncher.idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    private void search(String query) throws Exception {
        // Taps the bar only when no search is running, so the query below always goes into an open
        // search.
        if (!(Boolean) field("searching")) tap(InLauncher.described(page, "App Library, search"));
        InLauncher.idle();
        ((EditText) field("search")).setText(query);
        InLauncher.idle();
    }

    /** The shown result rows: headers and app names. */
    private List<String> rows() throws Exception {
        ListView results = (ListView) field("searchResults");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row anew; header rows are plain TextViews,
            // app rows are groups whose child 1 holds the name.
            View row = results.getAdapter().getView(i, null, results);
            rows.add(String.valueOf(row instanceof TextView ? ((TextView) row).getText()
                    : ((TextView) ((ViewGroup) row).getChildAt(1)).getText()));
        }
        return rows;
    }

    private void assertLaunched(String pkg) {
        InLauncher.idle();
        // getNextStartedActivity consumes the intent, so each call sees only the latest start.
        Intent started = shadowOf(in.launcher).getNextStartedActivity();
        // The test expects each app's launch activity to be the package name plus .Main.
        assertEquals(new ComponentName(pkg, pkg + ".Main"), started.getComponent());
        // A successful launch must close the page.
        assertNull(in.page());
    }

    /** The folder labels in grid order. */
    private List<String> folders() throws Exception {
        List<String> labels = new ArrayList<>();
        // items holds one view per grid row, and each folder view in a row has its label as child
        // 1.
        ViewGroup items = (ViewGroup) field("items");
        for (int row = 0; row < items.getChildCount(); row++) {
            ViewGroup line = (ViewGroup) items.getChildAt(row);
            for (int i = 0; i < line.getChildCount(); i++) {
                ViewGroup folder = (ViewGroup) line.getChildAt(i);
                labels.add(((TextView) folder.getChildAt(1)).getText().toString());
            }
        }
        return labels;
    }

    private void open(String folder) {
        tap(InLauncher.withText(page, folder));
        InLauncher.settle(1000);
    }

    /** The app labels of the open folder, in cell order. */
    private List<String> folderApps() throws Exception {
        List<String> names = new ArrayList<>();
        // folderSlots holds private slot objects; each slot's app field holds the name read here,
        // in cell order.
        ArrayList<?> slots = (ArrayList<?>) field("folderSlots");
        for (Object slot : slots) {
            Field app = slot.getClass().getDeclaredField("app");
            app.setAccessible(true);
            Field name = app.getType().getDeclaredField("name");
            name.setAccessible(true);
            names.add((String) name.get(app.get(slot)));
        }
        return names;
    }

    private static View iconAbove(View overlay, String label) {
        // A label's parent is its cell, and child 0 of the cell is the icon.
        ViewGroup cell = (ViewGroup) InLauncher.withText(overlay, label).getParent();
        return cell.getChildAt(0);
    }

    private void reopen() throws Exception {
        // The first back may only close a folder or end a search, so a second back is sent while
        // the page is still there.
        in.launcher.onBackPressed();
        InLauncher.settle(1000);
        if (in.page() != null) {
            in.launcher.onBackPressed();
            InLauncher.settle(1000);
        }
        page = in.pushOpen();
    }

    private SharedPreferences prefs() {
        // Same file name as the page stores its layout in; a different name would read an empty
        // store.
        return in.launcher.getSharedPreferences("hyperos_app_library_layout",
                Context.MODE_PRIVATE);
    }

    private static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Center in window coordinates, the same space in.touch takes.
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private void tap(View view) {
        float[] at = center(view);
        tapAt(at[0], at[1]);
    }

    private void tapAt(float x, float y) {
        // Down and up with no pause between, so the page sees a tap, not a long press.
        in.touch(MotionEvent.ACTION_DOWN, x, y);
        in.touch(MotionEvent.ACTION_UP, x, y);
        InLauncher.idle();
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on LibraryPage itself, not inherited ones.
        Field field = LibraryPage.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(page);
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        return result;
    }
}
