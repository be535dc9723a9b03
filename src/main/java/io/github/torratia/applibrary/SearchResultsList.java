/*
 * The sectioned list of search results; LibraryPage sets its adapter, padding and listeners.
 */
package io.github.torratia.applibrary;

import android.content.Context;
import android.widget.ListView;

final class SearchResultsList extends ListView {
    SearchResultsList(Context context) {
        super(context);
    }
}
