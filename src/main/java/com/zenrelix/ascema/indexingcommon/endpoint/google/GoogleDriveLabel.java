/*
 * A cloud item of type GOOGLE_DRIVE_LABELS that keeps every value as a string property in the base
 * map. The label's field definitions are turned into a single JSON string under the "fields" key.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.google;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BaseCloudItem;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A Drive label of a Google domain, sent to the server as a cloud item: its fields are kept in the
 * property map as JSON.
 */
public class GoogleDriveLabel extends BaseCloudItem implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Uses Jackson's default settings, so, for example, the Date limits of a field are written as
     * epoch-millisecond numbers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String NAME = "name";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String FIELDS = "fields";

    /**
     * Wraps an existing property map as it is; no key is checked or parsed here.
     */
    public GoogleDriveLabel(Map<String, String> properties) {
        super(CloudItemType.GOOGLE_DRIVE_LABELS, properties);
    }

    public GoogleDriveLabel(String hostname, String id, String name, String title, String description) {
        super(CloudItemType.GOOGLE_DRIVE_LABELS);
        put(HOSTNAME, hostname);
        put(ID, id);
        put(NAME, name);
        put(TITLE, title);
        put(DESCRIPTION, description);
    }

    /**
     * Replaces any earlier fields value with the whole list as a JSON array; a null list is stored
     * as the text "null". A serialization failure becomes an unchecked IllegalArgumentException.
     */
    public void setFields(List<GoogleDriveLabelField> fields) {
        try {
            put(FIELDS, MAPPER.writeValueAsString(fields));
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
