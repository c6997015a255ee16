/*
 * File-sync providers a folder can belong to, each with a display name. NONE has the empty name.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum SyncFolder {
    NONE(""),
    BOX("Box"),
    ONE_DRIVE("OneDrive"),
    GDRIVE_PERSONAL("GDrive Personal"),
    GDRIVE_BUSINESS("GDrive Business"),
    DROPBOX("Dropbox"),
    ALFRESCO("Alfresco");
    
    private final String displayName;
    private SyncFolder(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Matches exactly and is case-sensitive. Both "" and any unknown name fall back to NONE rather
     * than null, so "onedrive" gives NONE. A null name throws NullPointerException from the
     * switch. The cases repeat the constructor labels.
     */
    public static SyncFolder fromDisplayName(String name) {
        switch (name) {
            case "": return SyncFolder.NONE;
            case "Box": return SyncFolder.BOX;
            case "OneDrive": return SyncFolder.ONE_DRIVE;
            case "GDrive Personal": return SyncFolder.GDRIVE_PERSONAL;
            case "GDrive Business": return SyncFolder.GDRIVE_BUSINESS;
            case "Dropbox": return SyncFolder.DROPBOX;
            case "Alfresco": return SyncFolder.ALFRESCO;
            default: return SyncFolder.NONE;
        }
    }
}
