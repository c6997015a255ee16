/*
 * A Serializable value that pairs a SpecialFolderType with a path and a display name. The display
 * name comes from the type unless one is passed explicitly.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

public class SpecialFolder implements Serializable {
    private static final long serialVersionUID = 1L;   
    
    private SpecialFolderType type;
    private String path;
    private String displayName;
    
    /**
     * The path starts as "". type must not be null, because its display name is read here.
     */
    public SpecialFolder(SpecialFolderType type) {
        this.type = type;
        this.path = "";
        this.displayName = type.getDisplayName();
    }
    
    public SpecialFolder(SpecialFolderType type, String path) {
        this.type = type;
        this.path = path;
        this.displayName = type.getDisplayName();
    }
    
    /**
     * The given displayName is kept even when it differs from the type's own label.
     */
    public SpecialFolder(SpecialFolderType type, String path, String displayName) {
        this.type = type;
        this.path = path;
        this.displayName = displayName;
    }

    /**
     * Leaves the type, path and display name all null.
     */
    public SpecialFolder() {
    }
    
    /**
     * @return the type
     */
    public SpecialFolderType getType() {
        return type;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "SpecialFolder{" + "type=" + type + ", path=" + path + ", displayName=" + displayName + '}';
    }
}
