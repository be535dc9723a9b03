/*
 * One normalisation and one order for app names and search queries. queryKey trims, lower-cases
 * by Russian rules and reads ё as е, so "  Ёлка " and "елка" share the key "елка". section gives
 * the letter a name is filed under: its first letter upper-cased, Latin accents folded (É to E),
 * Ё as Е, and '#' for anything else. compare sorts by section first, Cyrillic sections before
 * Latin ones and '#' last, then by the collator, so every section is one unbroken run.
 */
package io.github.torratia.applibrary;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Locale;

final class SearchOrder {
    private static final Locale RUSSIAN = new Locale("ru");

    static String queryKey(String query) {
        return query.trim().toLowerCase(RUSSIAN).replace('ё', 'е');
    }

    static char section(String name) {
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return '#';
        char first = Character.toUpperCase(trimmed.charAt(0));
        if (first == 'Ё') return 'Е';
        if (first >= 'А' && first <= 'Я') return first;
        // NFD splits an accented letter into its base and marks: É becomes E and an acute accent.
        char base = Normalizer.normalize(String.valueOf(first), Normalizer.Form.NFD).charAt(0);
        return base >= 'A' && base <= 'Z' ? base : '#';
    }

    static int compare(String a, String b, Collator collator) {
        char left = section(a);
        char right = section(b);
        if (left != right) {
            int byScript = Integer.compare(script(left), script(right));
            return byScript != 0 ? byScript : Character.compare(left, right);
        }
        return collator.compare(a, b);
    }

    /**
     * 0 for a Cyrillic section, 1 for a Latin one, 2 for '#'.
     */
    private static int script(char section) {
        return section == '#' ? 2 : section <= 'Z' ? 1 : 0;
    }
}
