/*
 * An immutable value that links an object to its direct parent and to the parent on which actions
 * can be performed. It round-trips through a flat JSON object of four string fields, using
 * Jackson. PermissionsAction uses getActionableParentId to redirect restrictions and undo for
 * attachments and comments.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParentInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The id of the current object this parent is for
     */
    private final String objectId;
    /**
     * The path of this object
     */
    private final String objectPath;
    /**
     * The id of the direct parent (e.g. page or blog) for the current object
     */
    private final String parentId;
    /**
     * The actual id that can be actioned this is in most cases the first parent of the object but can be more.
     * For confluence this is space -> page/blog -> n * comment
     */    
    private final String actionableParentId;

    /**
     * Sets all four fields to empty strings, the same defaults fromString uses for missing keys.
     */
    public ParentInfo()
    {
        this.objectId = "";
        this.objectPath = "";
        this.parentId = "";
        this.actionableParentId = "";
    }
    
    public ParentInfo(String objectId, String objectPath, String parentId, String actionableParentId) {
        this.objectId = objectId;
        this.objectPath = objectPath;
        this.parentId = parentId;
        this.actionableParentId = actionableParentId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public String getParentId() {
        return parentId;
    }

    public String getActionableParentId() {
        return actionableParentId;
    }
    
    /**
     * Reads a JSON object into a map and takes each of the four keys if present, defaulting to ""
     * otherwise. For example, {"objectId":"7","actionableParentId":"3"} gives parentId and
     * objectPath as "". Input that Jackson cannot parse is logged and gives empty.
     */
    public static Optional<ParentInfo> fromString(String json)
    {
       try {
            // The JSON is read as a plain Map, and values are taken as strings.
            ObjectReader reader = (new ObjectMapper()).readerFor(Map.class);
            Map<String,String> map = reader.readValue(json);
            String objectId = "";
            String objectPath = "";
            String parentId = "";
            String actionableParentId = "";
            if(map.containsKey("objectId"))
            {
                objectId = map.get("objectId");
            }
            if(map.containsKey("objectPath"))
            {
                objectPath = map.get("objectPath");
            }
            if(map.containsKey("parentId"))
            {
                parentId = map.get("parentId");
            }
            if(map.containsKey("actionableParentId"))
            {
                actionableParentId = map.get("actionableParentId");
            }
            return Optional.of(new ParentInfo(objectId, objectPath, parentId, actionableParentId));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(ParentInfo.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Writes all four fields as keys. HashMap gives no fixed key order, which does not matter
     * because fromString looks keys up by name. Returns empty if Jackson fails to write the map.
     */
    public Optional<String> encodeToString()
    {
       try {
            Map<String,String> map = new HashMap<>();
            map.put("objectId", this.objectId);
            map.put("objectPath", this.objectPath);
            map.put("parentId", this.parentId);
            map.put("actionableParentId", this.actionableParentId);
            ObjectWriter ow = new ObjectMapper().writer();
            return Optional.of(ow.writeValueAsString(map));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(ParentInfo.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

}
