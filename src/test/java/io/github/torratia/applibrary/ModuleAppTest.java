/*
 * The module's own app, started as the phone's launcher starts it: the community links, the swipe
 * that opens the library dialog and the dialog itself.
 */
package io.github.torratia.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModuleAppTest {
    /**
     * One address is expected from both the prompt button and the Channel link.
     */
    private static final String CHANNEL = "https://updates.example/channel";

    @Test public void linksOpenTheirAddressesAndThePromptShowsOnce() {
        MainActivity app = start();
        View content = app.findViewById(android.R.id.content);
        // The prompt button opens the channel and removes the prompt, as the next two asserts
        // check.
        InLauncher.withText(content, "Open channel").performClick();
        assertViewed(app, CHANNEL);
        // withText returns null when no view shows the text.
        assertNull(InLauncher.withText(content, "Open channel"));
        InLauncher.withText(content, "GitHub").performClick();
        assertViewed(app, "https://updates.example/github");
        InLauncher.withText(content, "Channel").performClick();
        assertViewed(app, CHANNEL);
        InLauncher.withText(content, "Chat").performClick();
        assertViewed(app, "https://updates.example/chat");
        // The next start has no prompt.
        assertNull(InLauncher.withText(start().findViewById(android.R.id.content),
                "Open channel"));
        // With no app for links, a toast.
        app.getSharedPreferences("hyperos_lab_community", 0).edit().clear().commit();
        app = start();
        content = app.findViewById(android.R.id.content);
        InLauncher.withText(content, "Not now").performClick();
        assertNull(InLauncher.withText(content, "Not now"));
        // From here, starts that no activity can handle fail, so the link can't open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        InLauncher.withText(content, "Chat").performClick();
        assertEquals("Couldn't open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test public void rightwardSwipeInTheZoneOpensTheDialog() {
        MainActivity app = start();
        View window = app.getWindow().getDecorView();
        // x at 0.6 of the width sits inside the swipe zone; the first swipe below starts at 0.2,
        // outside it.
        float x = window.getWidth() * 0.6f;
        float y = window.getHeight() / 2f;
        // Starting outside the zone, even a long 120 px swipe opens nothing.
        swipe(app, window.getWidth() * 0.2f, y, 120, 0);
        // 30 px is too short a swipe.
        swipe(app, x, y, 30, 0);
        // 80 px right and 80 px down is too steep to count as rightward.
        swipe(app, x, y, 80, 80);
        assertNull(ShadowDialog.getLatestDialog());
        // 80 px right with only 10 px of drift opens the dialog.
        swipe(app, x, y, 80, 10);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LibraryDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void dialogListsFoldersSearchesLaunchesAndBacksOut() {
        InLauncher.installApp("org.example.mail", "Mail", 700L, -1);
        InLauncher.installApp("org.example.chess", "Chess", 500L,
                android.content.pm.ApplicationInfo.CATEGORY_GAME);
        MainActivity app = start();
        View content = app.findViewById(android.R.id.content);
        LibraryDialog dialog = open(app);
        View panel = dialog.getWindow().getDecorView();
        // The activity content fades to alpha 0 while the dialog shows and returns to 1 after it
        // closes.
        assertEquals(0f, content.getAlpha(), 0f);
        assertNotNull(InLauncher.withText(panel, "Недавно добавленные"));
        assertNotNull(InLauncher.withText(panel, "Игры"));
        // The text must match exactly, including the two spaces before the arrow.
        assertNotNull(InLauncher.withText(panel, "Все приложения  ›"));
        // A folder opens on a tap and closes on back.
        InLauncher.withText(panel, "Игры").performClick();
        InLauncher.settle(1000);
        // The all-apps link disappears while a folder is open and comes back once it closes.
        assertNull(InLauncher.withText(panel, "Все приложения  ›"));
        assertNotNull(InLauncher.described(panel, "Chess"));
        dialog.onBackPressed();
        InLauncher.settle(1000);
        assertNotNull(InLauncher.withText(panel, "Все приложения  ›"));
        // Search filters; back clears it before it closes the dialog.
        EditText search = (EditText) InLauncher.find(panel, view -> view instanceof EditText);
        search.setText("zzz");
        InLauncher.idle();
        assertNotNull(InLauncher.withText(panel, "Ничего не найдено"));
        search.setText("MA");
        InLauncher.idle();
        assertNotNull(InLauncher.withText(panel, "Mail"));
        assertNull(InLauncher.withText(panel, "Chess"));
        // The first back only clears the query; the dialog stays open until the next back.
        dialog.onBackPressed();
        InLauncher.settle(1000);
        assertEquals("", search.getText().toString());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        InLauncher.settle(1000);
        assertFalse(dialog.isShowing());
        assertEquals(1f, content.getAlpha(), 0f);
        // Tapping an app starts it and dismisses the dialog.
        dialog = open(app);
        panel = dialog.getWindow().getDecorView();
        InLauncher.described(panel, "Mail").performClick();
        InLauncher.idle();
        assertEquals("org.example.mail",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(dialog.isShowing());
    }

    @Test public void dialogWithoutAppsSaysSo() {
        // No apps are installed in this test, so the dialog shows its empty-state text.
        LibraryDialog dialog = open(start());
        assertNotNull(InLauncher.withText(dialog.getWindow().getDecorView(),
                "Нет доступных приложений"));
    }

    private static MainActivity start() {
        // The launch intent for the module's package must resolve to MainActivity, the activity
        // the launcher starts.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.github.torratia.applibrary");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so views exist before the
        // swipe.
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        InLauncher.idle();
        return app;
    }

    private static LibraryDialog open(MainActivity app) {
        View window = app.getWindow().getDecorView();
        // The same 80 px swipe that rightwardSwipeInTheZoneOpensTheDialog shows is accepted.
        swipe(app, window.getWidth() * 0.6f, window.getHeight() / 2f, 80, 0);
        InLauncher.settle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (LibraryDialog) dialog;
    }

    private static void swipe(MainActivity app, float x, float y, float dx, float dy) {
        // All events share one down time so they form a single gesture, and each event is stamped
        // 30 ms after the one before.
        long down = SystemClock.uptimeMillis();
        // Six events: down at step 0, moves at steps 1 to 4, up at step 5, each at start plus d
        // times step over 5.
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + step * 30L, action,
                    x + dx * step / 5, y + dy * step / 5, 0);
            app.dispatchTouchEvent(event);
            // Each event is recycled after dispatch, so none is reused afterwards.
            event.recycle();
        }
        InLauncher.idle();
    }

    private static void assertViewed(MainActivity app, String url) {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse(url), sent.getData());
    }
}
