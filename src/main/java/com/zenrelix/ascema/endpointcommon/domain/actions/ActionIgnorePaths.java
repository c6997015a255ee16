package com.zenrelix.ascema.endpointcommon.domain.actions;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sorted set of host+path prefixes to ignore. Ordering and containment both work on the
 * concatenated host+path string, so a stored entry covers every entry that starts with it.
 */
public class ActionIgnorePaths implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TreeSet<HostAndPath> paths = new TreeSet<>();

    public ActionIgnorePaths() {
    }

    /**
     * Paths are trimmed and only added when no earlier, shorter prefix already covers them; the
     * input is sorted, so prefixes are seen before their extensions.
     */
    public ActionIgnorePaths(final SortedSet<HostAndPath> pathsToSet) {
        for (HostAndPath hp : pathsToSet) {
            hp = new HostAndPath(hp.host(), hp.path().trim());
            if (!alreadyContained(hp)) {
                // hp is not contained in any other, add it
                paths.add(hp);
            }
        }
    }

    /**
     * Adds without any prefix check, so overlapping entries may end up stored together.
     */
    public void add(final HostAndPath hp) {
        paths.add(new HostAndPath(hp.host(), hp.path().trim()));
    }

    /**
     * Drops stored entries that start with hp before adding it, leaving hp as the single covering
     * prefix.
     */
    public final boolean addRemovingContainedBy(final HostAndPath hp) {
        removeContainedBy(hp);
        paths.add(hp);
        return true;
    }

    /**
     * A prefix of hp always sorts at or before hp, so only the greatest entry not above hp (the
     * floor) is checked.
     */
    public final boolean alreadyContained(final HostAndPath hp) {
        final HostAndPath last = paths.floor(hp);
        if (last == null) {
            return false;
        }
        return hp.toConcatString()
                .startsWith(last.toConcatString());
    }

    /**
     * Looks at the smallest entry at or above hp (the ceiling) to see whether any stored entry
     * extends hp.
     */
    public boolean haveContainedBy(final HostAndPath hp) {
        final HostAndPath prev = paths.ceiling(hp);
        if (prev == null) {
            return false;
        }
        return prev.toConcatString()
                .startsWith(hp.toConcatString());
    }

    /**
     * Entries starting with path form a run directly from path in sort order, so removal stops at
     * the first one that does not match.
     */
    private void removeContainedBy(final HostAndPath path) {
        final SortedSet<HostAndPath> tailset = paths.tailSet(path);
        final Iterator<HostAndPath> iter = tailset.iterator();
        HostAndPath s;
        while (iter.hasNext()) {
            s = iter.next();
            if (!s.toConcatString()
                    .startsWith(path.toConcatString())) {
                return;
            }
            iter.remove();
        }
    }

    public SortedSet<HostAndPath> getPaths() {
        return paths;
    }

    public boolean isIgnore(final String host, final String path) {
        /*
         * It could be ignored either for every host (*) or for some
         * host,path combination.
         *
         * If it is already contained in the list of paths we have to ignore it
         */

        HostAndPath hp = new HostAndPath(host, path);
        // first we check for an entry containing this host-path combination

        if (alreadyContained(hp)) {

            return true;
        }
        // then check for an entry ignored on every host
        hp = new HostAndPath("*", path);
        // Second lookup uses the "*" host, so an entry stored for "*" ignores the path on every
        // host.
        return alreadyContained(hp);
    }
}
