/*
 * Kinds of special folder, each with a display label. fromDisplayName maps a label back to its
 * constant.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum SpecialFolderType {
    SHARED("Shared Folders"),
    DESKTOP("Desktop Folder"),
    DOCUMENTS("Documents Folder"),
    OTHER("User Defined Folder");
    
    private final String displayName;
    
    private SpecialFolderType(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Matches the label exactly and is case-sensitive. An unknown label returns null, and a null
     * name throws NullPointerException from the switch. The cases repeat the constructor labels,
     * so a change to one must be made in both.
     */
    public static SpecialFolderType fromDisplayName(String name) {
        switch (name) {
            case "Shared Folders": return SpecialFolderType.SHARED;
            case "Desktop Folder": return SpecialFolderType.DESKTOP;
            case "Documents Folder": return SpecialFolderType.DOCUMENTS;
            case "User Defined Folder": return SpecialFolderType.OTHER;
            default: return null;
        }
    }
}
