/*
 * Keeps a user-chosen order for folder entries on top of the order the device reports. apply sorts
 * current entries by the saved list and appends new ones, and move places one entry before
 * another. mergeForSave writes a visible list back while keeping saved entries that are absent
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

    static List<String> apply(List<String> likeOnDevice, List<String> saved) {
        Set<String> unresolved = unique(likeOnDevice);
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

    static List<String> move(List<String> saved, String movedEntry, String beforeEntry) {
        List<String> result = saved == null ? new ArrayList<>() : new ArrayList<>(saved);
        if (movedEntry == null || beforeEntry == null || movedEntry.equals(beforeEntry)) return result;
        int from = result.indexOf(movedEntry);
        int to = result.indexOf(beforeEntry);
        // Removing first shifts later indices, so a downward move lands after beforeEntry: moving
        // a before c in [a,b,c,d] gives [b,c,a,d].
        if (from >= 0 && to >= 0) result.add(to, result.remove(from));
        return result;
    }

    static List<String> mergeForSave(List<String> saved, List<String> current) {
        Set<String> original = unique(saved);
        Iterator<String> updated = original.iterator();
        List<String> result = new ArrayList<>();
        for (String entry : unique(current)) {
            // Each slot holding a saved entry takes the next saved entry in saved order, while new
            // entries keep their slot. For example, saved [a,b,c] with current [x,b] gives
            // [x,a,b,c].
            result.add(original.contains(entry) ? updated.next() : entry);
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
