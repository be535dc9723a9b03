/*
 * Makes a window's navigation bar transparent and drawn behind content, and later undoes exactly
 * that. The constructor snapshots the flags, system UI visibility, bar and divider colours and
 * contrast enforcement before open changes anything; restore compares against that snapshot. open
 * returns null and leaves the window alone when root insets are not yet available or the bar
 * reports a tappable bottom inset. If a change throws midway, open restores what it can and also
 * returns null.
 */
package io.github.torratia.applibrary;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

final class LibraryNav {
    private static final int DRAW = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
    private static final int TRANSLUCENT = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
    private static final int LAYOUT_NAV = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private final Window window;
    private final View decor;
    private final int oldFlags;
    private final int oldUi;
    private final int oldColor;
    private final int oldDivider;
    private final boolean oldContrast;

    private LibraryNav(Window window) {
        this.window = window;
        decor = window.getDecorView();
        oldFlags = window.getAttributes().flags;
        oldUi = decor.getSystemUiVisibility();
        oldColor = window.getNavigationBarColor();
        oldDivider = window.getNavigationBarDividerColor();
        oldContrast = window.isNavigationBarContrastEnforced();
    }

    static LibraryNav open(Window window) {
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        if (insets == null) return null;
        if (insets.getInsets(WindowInsets.Type.tappableElement()).bottom > 0) return null;
        LibraryNav session = new LibraryNav(window);
        try {
            // Flags are added or cleared only when the snapshot shows they differ, so restore
            // reverses just those changes.
            if ((session.oldFlags & DRAW) == 0)
                window.addFlags(DRAW);
            if ((session.oldFlags & TRANSLUCENT) != 0)
                window.clearFlags(TRANSLUCENT);
            session.decor.setSystemUiVisibility(session.oldUi | LAYOUT_NAV);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
            window.setNavigationBarContrastEnforced(false);
            return session;
        } catch (RuntimeException | LinkageError ignored) {
            try {
                session.restore();
            } catch (RuntimeException | LinkageError suppressed) {
            }
            return null;
        }
    }

    /**
     * Colours and contrast are put back only while they still hold the values open set, so a later
     * change made by other code is kept.
     */
    void restore() {
        if ((oldFlags & TRANSLUCENT) != 0)
            window.addFlags(TRANSLUCENT);
        if ((oldFlags & DRAW) == 0)
            window.clearFlags(DRAW);
        // Clears only the added bit from the current visibility instead of writing the old value,
        // which keeps other bits changed since open.
        if ((oldUi & LAYOUT_NAV) == 0)
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~LAYOUT_NAV);
        if (window.getNavigationBarColor() == Color.TRANSPARENT)
            window.setNavigationBarColor(oldColor);
        if (window.getNavigationBarDividerColor() == Color.TRANSPARENT)
            window.setNavigationBarDividerColor(oldDivider);
        if (!window.isNavigationBarContrastEnforced())
            window.setNavigationBarContrastEnforced(oldContrast);
    }
}
