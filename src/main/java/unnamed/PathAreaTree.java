package unnamed;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A tree of paths and the named areas registered for them.
 */
public final class PathAreaTree {

    final List<PathNode> nodes;

    public PathAreaTree() {
        nodes = new ArrayList<>();
    }

    public final List<Path> listPaths() {
        List<Path> paths = new ArrayList<>();
        for (PathNode n1 : nodes) {
            paths.add(n1.path);
        }
        return paths;
    }

    public final Set<GroupArea> areasFor(Path path) {

        Set<GroupArea> areas = new HashSet<>();
        for (PathNode n1 : nodes) {
            if (path.startsWith(n1.path)) {
                areas.addAll(n1.areas);
                areas.addAll(collectAreas(n1, path.getParent())); // now we built up parent GroupArea objects in the set. Set prevents duplicates
            }
        }
        return areas;
    }

    /**
     * Search the scanarea paths for those that cover the given path and return
     * the tags for those scan areas
     */
    private Set<GroupArea> collectAreas(PathNode parent, Path path) {
        Set<GroupArea> result = new HashSet<>();
        if (path == null) {
            return result;
        }

        if (path.startsWith(parent.path)) {
            result.addAll(new HashSet<>(parent.areas));
        }

        for (PathNode n1 : parent.children) {
            result.addAll(collectAreas(n1, path));
        }
        return result;
    }

    /**
     * walk the tree removing the listener's areas (only the given area if it
     * is not null), then prune empty nodes
     *
     * @return true if the list of root nodes changed
     */
    public final boolean remove(final FileEventListener listener, final NamedArea area) {
        return remove(listener, area, null);
    }

    /**
     * as remove, at the given path only (at any path if it is null)
     */
    public final boolean remove(final FileEventListener listener, final NamedArea area, final Path path) {
        for (PathNode nx : nodes) {
            removeFrom(nx, listener, area, path);
        }
        return pruneEmpty();
    }

    void removeFrom(final PathNode node, final FileEventListener listener, final NamedArea area, final Path path) {
        List<GroupArea> toremove = new ArrayList<>();
        for (GroupArea g : node.areas) {

            if (g.owner.equals(listener) && (path == null || node.path.equals(path))) {
                if (area != null) {
                    if (area.equals(g.area)) {
                        toremove.add(g);
                    }
                } else {
                    toremove.add(g);
                }
            }
        }
        node.areas.removeAll(toremove);
        for (PathNode t : node.children) {
            removeFrom(t, listener, area, path);
        }
    }

    /**
     * tree pruning after remove. returns true when pruning changed the list of
     * root nodes
     */
    boolean pruneEmpty() {
        boolean result = false;
        ListIterator<PathNode> nodeit = nodes.listIterator();
        while (nodeit.hasNext()) {
            boolean pruned = pruneNode(null, nodeit);
            if (pruned) {
                result = true;
            }
        }
        return result;
    }

    private boolean pruneNode(PathNode parent, ListIterator<PathNode> nodeit) {
        boolean result = false;
        PathNode node = nodeit.next();
        ListIterator<PathNode> children = node.children.listIterator();
        while (children.hasNext()) {
            boolean pruned = pruneNode(node, children);
            if (pruned) {
                result = true;
            }
        }
        if (node.areas.isEmpty() && node.children.isEmpty()) {
            nodeit.remove();  // prune upward
            if (parent == null) {
                result = true;
            }
        } else if (node.areas.isEmpty()) {
            //Then remove this node  
            if (parent == null) {
                //promote the nodes children to the level of removed parent
                result = true;
            }
            nodeit.remove();
            //and promote the remaining children to the list level. 
            for (PathNode n : node.children) {
                nodeit.add(n);
            }
        }
        return result;
    }

    /**
     * add a path with a related area and owner. Walks the tree looking for the
     * given path; a path below an existing node becomes a new child, otherwise
     * a new root is created and existing roots below it become its children.
     *
     * @return false if the path was added below an existing root, otherwise true
     */
    public final boolean add(Path path, NamedArea area, FileEventListener listener) {
        for (PathNode root : nodes) {
            if (root.path.equals(path)) {
                root.areas.add(new GroupArea(listener, area));
                return true;
            } else if (path.startsWith(root.path)) {
                addUnder(root, path, area, listener);
                return false; // new children created (in effect means targetpath installed)
            }
        }

        //create a root if required
        PathNode root = new PathNode(path, area, listener);
        nodes.add(root);

        //see if any hidden roots are children of this root
        ListIterator<PathNode> nodeit = nodes.listIterator();
        while (nodeit.hasNext()) {
            PathNode node = nodeit.next();
            if (node.path.startsWith(path) && !node.path.equals(path)) {
                root.children.add(node);
                nodeit.remove();
            }

        }
        return true;
    }

    /**
     *
     * @param anchor node to start the search from
     * @param path path to add
     */
    private void addUnder(PathNode anchor, Path path, NamedArea area, FileEventListener owner) {
        PathNode next = anchor;

        while (true) {
            if (next.path.equals(path)) {
                next.areas.add(new GroupArea(owner, area));
                return;
            }
            boolean found = false;
            for (PathNode n : next.children) {
                if (path.startsWith(n.path)) {
                    found = true;
                    next = n;
                    break;
                }
            }
            if (found) {
                continue;
            }

            next.addChild(path, area, owner); // store path
            return;
        }
    }

}
