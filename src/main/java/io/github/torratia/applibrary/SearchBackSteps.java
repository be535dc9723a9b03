/*
 * Decides what a back press does during search. A keyboard show is pending from requestShow until
 * the keyboard appears, the request is withdrawn, or a back press takes it. back returns
 * HIDE_KEYBOARD while the keyboard is up or a show is still pending, and withdraws that show so it
 * can't reopen the keyboard; otherwise it returns END_SEARCH.
 */
package io.github.torratia.applibrary;

final class SearchBackSteps {
    static final int HIDE_KEYBOARD = 1;
    static final int END_SEARCH = 2;

    private boolean pendingShow;

    void requestShow() {
        pendingShow = true;
    }

    boolean canShow() {
        return pendingShow;
    }

    void cancelPendingShow() {
        pendingShow = false;
    }

    /**
     * A keyboard that has appeared fulfils the pending show.
     */
    void onInsets(boolean imeVisible) {
        if (imeVisible) pendingShow = false;
    }

    int back(boolean imeVisible) {
        if (imeVisible || pendingShow) {
            pendingShow = false;
            return HIDE_KEYBOARD;
        }
        return END_SEARCH;
    }
}
