/*
 * Store that reports its oldest timestamp, deletes rows older than a given time, and vacuums
 * itself.
 */
package com.zenrelix.ascema.core.cache;

import java.time.LocalDateTime;
import java.util.Optional;

public interface IPrunableStore {
    Optional<LocalDateTime> getMinTimestamp();
    
    int deleteRowsOlderThan(LocalDateTime date);
    
    void vacuum();
}
