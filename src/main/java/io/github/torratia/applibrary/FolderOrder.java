/*
 * Keeps a user-chosen order for folder entries on top of the order the device reports. apply sorts
 * current entries by the saved list and appends new ones, and move puts one entry in another's
 * slot. mergeForSave writes a visible list back while keeping saved entries that are absent
 * now. Nulls are dropped and duplicates collapsed throughout.
 */
package io.github.torratia.applibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class FolderOrder {
    private FolderOrder() {
    }

    static List<String> apply(List<String> deviceOrder, List<String> saved) {
        Set<String> unresolved = unique(deviceOrder);
        List<String> result = new ArrayList<>();
        if (saved != null) {
            for (String entry : saved) {
                // Saved entries no longer on the device are dropped, and each entry is taken at
                // most once.
                if (unresolved.remove(entry)) result.add(entry);
            }
        }
        result.addAll(unresolved);
        return result;
    }

    static List<String> move(List<String> saved, String movedEntry, String targetEntry) {
        List<String> result = saved == null ? new ArrayList<>() : new ArrayList<>(saved);
        if (movedEntry == null || targetEntry == null || movedEntry.equals(targetEntry)) return result;
        int from = result.indexOf(movedEntry);
        int to = result.indexOf(targetEntry);
        // Removing first shifts later indices, so a downward move lands after targetEntry: moving
        // a before c in [a,b,c,d] gives [b,c,a,d].
        if (from >= 0 && to >= 0) result.add(to, result.remove(from));
        return result;
    }

    static List<String> mergeForSave(List<String> visible, List<String> stored) {
        Set<String> shown = unique(visible);
        Iterator<String> updated = shown.iterator();
        List<String> result = new ArrayList<>();
        for (String entry : unique(stored)) {
            // Each stored slot holding a visible entry takes the next visible entry in visible
            // order, while entries not shown now keep their slot. For example, visible [a,b,c]
            // with stored [x,b] gives [x,a,b,c].
            result.add(shown.contains(entry) ? updated.next() : entry);
        }
        while (updated.hasNext()) result.add(updated.next());
        return result;
    }

    private static Set<String> unique(List<String> entries) {
        Set<String> result = new LinkedHashSet<>();
        if (entries == null) return result;
        for (String entry : entries) if (entry != null) result.add(entry);
        return result;
    }
}
