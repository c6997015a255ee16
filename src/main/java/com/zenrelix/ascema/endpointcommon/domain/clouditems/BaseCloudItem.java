/*
 * Base for every cloud item kind here: an item is a CloudItemType tag plus a map of string
 * properties. Subclasses read and write that map through get and put under their own key names.
 * Equality and hashing rest on both parts, so two items match when class, type and map contents
 * agree.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BaseCloudItem implements Serializable {
    private static final long serialVersionUID = 1L;

    protected static final String ID = "id";
    protected static final String HOSTNAME = "hostname";
    protected static final String PLATFORM_TYPE = "thePlatformType";
    
    
    private final CloudItemType platformType;
    private final Map<String , String> properties;

    /**
     * Keeps the given map itself rather than a copy, so later changes by the caller show in this
     * item and in equals and hashCode.
     */
    public BaseCloudItem(CloudItemType type, Map<String, String> properties) {
        platformType = type;
        this.properties = properties;
    }
    
    public BaseCloudItem(CloudItemType t) {
        this.platformType = t;
        properties = new HashMap<>();
    }
    
    protected String get(String key) {
        return properties.get(key);
    }
  
    protected String put(String k, String v) {
        return properties.put(k, v);
    }
    
    
    public CloudItemType getPlatformType() {
        return platformType;
    }
    
    /**
     * Returns the live map, which CloudItemsFactory.toMessage puts into a message as is.
     */
    public Map<String , String> getProperties() {
        return this.properties;
    }
    
        @Override
    public int hashCode() {
        // Starts at 7 and folds in each part times 83: hash = 83 * (83 * 7 + typeHash) + mapHash.
        int hash = 7;
        hash = 83 * hash + Objects.hashCode(this.platformType);
        hash = 83 * hash + Objects.hashCode(this.properties);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseCloudItem other = (BaseCloudItem) obj;
        if (this.platformType != other.platformType) {
            return false;
        }
        return Objects.equals(this.properties, other.properties);
    }

    
}
