/*
 * Cache store keyed by string and holding byte arrays, with commit, clean-up, close and removal,
 * plus the timestamp pruning inherited from IPrunableStore.
 */
package com.zenrelix.ascema.core.cache;

public interface ICacheStorage extends IPrunableStore {

    public final int CACHE_SIZE_MB = 500;

    void put(String key, byte[] data);

    byte[] get(String key);

    void commit();

    void clean();   // minor footprint ops
    
    void close();

    void clearForTesting();

    int remove(String key);
    
}
