/*
 * Event carrying the set of installed SyncFolder entries; the set is held as passed in and
 * returned unchanged.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.Set;

public class InstalledSyncFoldersChangedEvent {
    private final Set<SyncFolder> folders;

    public InstalledSyncFoldersChangedEvent(Set<SyncFolder> folders) {
        this.folders = folders;
    }

    public Set<SyncFolder> getFolders() {
        return folders;
    }
    
    
}
