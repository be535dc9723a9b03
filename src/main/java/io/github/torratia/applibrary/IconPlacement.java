/*
 * Pure rules for app categories: which category an app shows in, which categories it may move to,
 * and whether it is hidden.
 */
package io.github.torratia.applibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure placement rules kept independent of Android storage and view state. */
final class IconPlacement {
    /**
     * Name of the recent group, which is never treated as a real category or offered as a
     * destination.
     */
    static final String RECENT = "Недавно добавленные";

    private IconPlacement() {}

    /**
     * An app with no assignment, an empty one or the recent group falls back to other.
     */
    static String category(String packageName, String other,
            Map<String, String> assignments) {
        String category = assignments.get(packageName);
        return category == null || category.isEmpty() || RECENT.equals(category)
            ? other : category;
    }

    /**
     * Keeps the first-seen order and drops duplicates; the returned list cannot be modified.
     */
    static List<String> destinations(Collection<String> categories, String currentId) {
        Set<String> ordered = new LinkedHashSet<>(categories);
        // The recent group, the current category and unnamed ones are never destinations.
        ordered.remove(RECENT);
        ordered.remove(currentId);
        ordered.remove("");
        return Collections.unmodifiableList(new ArrayList<>(ordered));
    }

    static boolean visible(String packageName, Set<String> removed) {
        // Entries in the removed set are hidden.
        return !removed.contains(packageName);
    }
}
