/*
 * Loads each path key as its own value, for an identity cache.
 */
package unnamed;

import com.google.common.cache.CacheLoader;

import java.nio.file.Path;

final class PathCacheLoader extends CacheLoader<Path, Path> {
    @Override
    public Path load(Path key) throws Exception {
        return key;
    }
}
