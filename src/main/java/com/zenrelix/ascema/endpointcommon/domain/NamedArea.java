/*
 * NamedArea describes one watched location as an immutable value made of an RTProtectAreaType, a
 * cloud area type, a sync folder and a description. Each static factory fills one combination and
 * leaves the other types at NONE. getDisplayName builds a label from the area type, and when the
 * area type is NONE it turns to the cloud type's name instead. equals and hashCode cover all four
 * fields.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Objects;

/**
 * Unified area definition, whether that be cloud or endpoint
 */
public class NamedArea implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Set to something other than NONE only by fromCloud. getDisplayName also accepts null here
     * and treats it as NONE.
     */
    private final CloudPlatformAreaType cloudAreaType;
    private final RTProtectAreaType    areaType;
    private final SyncFolder           syncFolder;
    private final String               areaDescription;
    
    /**
     * Gives the same state as none(): every type is NONE and the description is empty, which
     * getDisplayName renders as "File System".
     */
    public NamedArea()
    {
        areaType   = RTProtectAreaType.NONE;
        syncFolder = SyncFolder.NONE;
        areaDescription = "";
        this.cloudAreaType = CloudPlatformAreaType.NONE;
    }
    
    private NamedArea( RTProtectAreaType areaType, CloudPlatformAreaType cloudType, SyncFolder syncFolder, String areaDescription )
    {
        this.areaType = areaType;
        this.syncFolder = syncFolder;
        this.areaDescription = areaDescription;
        this.cloudAreaType = cloudType;
    }
    
    public static NamedArea none()
    {
        return new NamedArea(); 
    }
    
    public static NamedArea fromSyncFolder( SyncFolder sf )
    {
        // The sync folder's display name becomes the description, so getDisplayName yields "Sync
        // Folder " followed by that name.
        return new NamedArea( RTProtectAreaType.SYNC_FOLDER, CloudPlatformAreaType.NONE, sf, sf.getDisplayName() );
    }
    
    /**
     * Only the special folder's display name is kept; the SpecialFolder itself is not stored.
     */
    public static NamedArea fromSpecialFolder( SpecialFolder sf )
    {
        return new NamedArea( RTProtectAreaType.FOLDER, CloudPlatformAreaType.NONE, SyncFolder.NONE, sf.getDisplayName() );
    }
    
    public static NamedArea fromExternalDrive( String volumelabel )
    {
        // The volume label becomes the description. For example, the label BACKUP gives "Removable
        // Storage BACKUP".
        return new NamedArea( RTProtectAreaType.EXTERNAL_STORAGE, CloudPlatformAreaType.NONE, SyncFolder.NONE, volumelabel );
    }
    
    public static NamedArea fromCloud( CloudPlatformAreaType ct )
    {
        // The area type stays NONE, so getDisplayName routes to the cloud type's display name.
        return new NamedArea( RTProtectAreaType.NONE, ct, SyncFolder.NONE, "" );
    }
    
    @JsonIgnore
    public String getDisplayName()
    {
        switch( areaType )
        {
            case NONE:
                if ( cloudAreaType == null || cloudAreaType.equals( CloudPlatformAreaType.NONE )) {
                    return "File System";    
                }
                return getCloudDisplayName();
                
            case SYNC_FOLDER:
                // A sync folder area built with SyncFolder.NONE gets an empty label rather than
                // "Sync Folder ".
                if ( syncFolder.equals( SyncFolder.NONE ) ) {
                    return "";
                }
                return "Sync Folder " + areaDescription;

            case FOLDER:
                return "Protected Folder " + areaDescription;
                
            case EXTERNAL_STORAGE:
                return "Removable Storage " + areaDescription;
        }
        
        // Every current RTProtectAreaType constant returns inside the switch, so this line is
        // reached only if a constant is added without a matching case.
        return "UNKNOWN";
    }
    
    private String getCloudDisplayName()
    {
        if ( cloudAreaType == null ) {
            return "";
        }
        return CloudPlatformAreaType.getDisplayName( cloudAreaType );
    }

    public RTProtectAreaType getAreaType()
    {
        return areaType;
    }

    public SyncFolder getSyncFolder()
    {
        return syncFolder;
    }

    public String getAreaDescription()
    {
        return areaDescription;
    }

    public CloudPlatformAreaType getCloudAreaType()
    {
        return cloudAreaType;
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 83 * hash + Objects.hashCode(this.cloudAreaType);
        hash = 83 * hash + Objects.hashCode(this.areaType);
        hash = 83 * hash + Objects.hashCode(this.syncFolder);
        hash = 83 * hash + Objects.hashCode(this.areaDescription);
        return hash;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        final NamedArea other = (NamedArea) obj;
        if ( !Objects.equals( this.areaDescription, other.areaDescription ) ) {
            return false;
        }
        // Enum fields are compared by identity, which is exact for enum constants; only the
        // description needs Objects.equals.
        if ( this.cloudAreaType != other.cloudAreaType ) {
            return false;
        }
        if ( this.areaType != other.areaType ) {
            return false;
        }
        return this.syncFolder == other.syncFolder;
    }
}
