package unnamed;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * A node in the tree - any node can have 'areas' i.e. leaves of the scan tree
 * and children too.
 */
final class PathNode {

    final Path path; // a path to the root of a path subtree//folder. i.e. D:\Folder
    final Set<GroupArea> areas; // the scanarea area (with an owner - from this instance) that covers this path
    /**
     * These hold deeper paths. PathAreaTree only attaches nodes whose path starts with this node's
     * path.
     */
    final List<PathNode> children;

    /**
     * create a node for the given path and area and owner
     */
    public PathNode(Path path, NamedArea area, FileEventListener listener) {

        this.path = path;
        this.children = new ArrayList<>();
        // Every node starts with exactly one GroupArea. A node without areas exists only after a
        // removal and until pruning.
        this.areas = new HashSet<>();
        areas.add(new GroupArea(listener, area));
    }

    /**
     * add a child node for the given path and area and owner and return the
     * constructed node
     */
    public final PathNode addChild(Path path, NamedArea area, FileEventListener listener) {
        // The child path is not checked against this node's path; callers must pass a path below
        // it.
        PathNode child = new PathNode(path, area, listener);
        children.add(child);
        return child;
    }

}
