/*
 * Picks the user text for the phone's language: Russian when the first configured locale is
 * Russian, English otherwise. Only the first locale counts: with English first and Russian second,
 * the English text is returned.
 */
package io.github.torratia.applibrary;

import android.content.Context;

final class ReleaseUi {
    static String text(Context context, String ru, String en) {
        String language = context.getResources().getConfiguration().getLocales().get(0)
                .getLanguage();
        return "ru".equals(language) ? ru : en;
    }
}
