/*
 * Wraps a Confluence space as a string property map held by BaseCloudItem, with fixed keys for id,
 * key, name, type and hostname. The getters read those keys back, so a space rebuilt from a
 * received map answers the same as one built from fields. Spaces are ordered by hostname and then
 * name.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

public class AtlassianSpace extends BaseCloudItem implements ISpaceForMigration, Serializable, Comparable<AtlassianSpace>{
    private static final long serialVersionUID = 1L;

    private static final String KEY = "key";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    
    public AtlassianSpace() {
        super(CloudItemType.CONFLUENCE_SPACE);
    }
    
    public AtlassianSpace(Map<String,String> properties) {
        super(CloudItemType.CONFLUENCE_SPACE, properties);
    }
    
    /**
     * An argument that is null is still stored, as a key with a null value.
     */
    public AtlassianSpace(String spaceId, String spaceKey, String spaceName, String spacetype, String hostname) {
        super(CloudItemType.CONFLUENCE_SPACE);
        
        super.put(ID, spaceId);
        super.put(KEY, spaceKey);
        super.put(NAME, spaceName);
        super.put(TYPE, spacetype);
        super.put(BaseCloudItem.HOSTNAME, hostname);
    }

    @Override
    public String getId() {
        return super.get(ID);
    }


    @Override
    public String getKey() {
        return super.get(KEY);
    }

    @Override
    public String getName() {
        return super.get(NAME);
    }


    @Override
    public String getType() {
        return super.get(TYPE);
    }

    @Override
    public String getHostname() {
        return super.get(BaseCloudItem.HOSTNAME);
    }
    
    @Override 
    public int compareTo(AtlassianSpace o) {
        return (this.getHostname()+ this.getName()).compareTo(o.getHostname() + o.getName());
    }
}
