/*
 * Event carrying a SyncFolder together with the old and new folder lists, so a handler can compare
 * them. All three references are stored as passed.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.List;

public class SyncFolderConfigChangedEvent {

    private final SyncFolder syncFolder;
    private final List<String> oldFolders;
    private final List<String> newFolders;
    
    public SyncFolderConfigChangedEvent(SyncFolder folder, List<String> oldFolders, List<String> newFolders) {
        this.syncFolder = folder;
        this.oldFolders = oldFolders;
        this.newFolders = newFolders;
    }

    public SyncFolder getSyncFolder() {
        return syncFolder;
    }

    public List<String> getOldFolders() {
        return oldFolders;
    }

    public List<String> getNewFolders() {
        return newFolders;
    }    
}
