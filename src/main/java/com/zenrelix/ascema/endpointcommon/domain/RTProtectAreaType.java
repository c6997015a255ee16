/*
 * Kinds of area that real-time protection can watch, each with a display name that fromString maps
 * back to the constant.
 */
package com.zenrelix.ascema.endpointcommon.domain;

/**
 * All areas that RTProtect can watch
 */
public enum RTProtectAreaType
{
    NONE( "" ), 
    SYNC_FOLDER( "Sync Folder" ),
    FOLDER("Protected Folder" ),
    EXTERNAL_STORAGE( "Removable Storage");
    
    private final String displayName;
    
    RTProtectAreaType( String displayName )
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public static RTProtectAreaType fromString( String in )
    {
        switch ( in ) {
            case "":
                return NONE;
            case "Sync Folder":
                return SYNC_FOLDER;
            case "Protected Folder":
                return FOLDER;
            // Any other text, including "Removable Storage" and unknown strings, gives
            // EXTERNAL_STORAGE. A null input throws NullPointerException from the String switch.
            default:
                return EXTERNAL_STORAGE;
        }
    }
}
