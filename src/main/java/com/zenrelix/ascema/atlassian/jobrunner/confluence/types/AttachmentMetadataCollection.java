/*
 * Wraps the "attachment" array of a JSON object as a list of AttachmentMetadata, with one entry
 * per array element, in order.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentMetadataCollection {
    private final List<AttachmentMetadata> attachments = new ArrayList<>();
    
    public AttachmentMetadataCollection(JSONObject obj) {
        // A missing array leaves the list empty rather than failing.
        JSONArray arr = obj.optJSONArray("attachment");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                attachments.add(new AttachmentMetadata(arr.getJSONObject(i)));
            }
        }
    }
    
    public List<AttachmentMetadata> getAttachments() {
        return attachments;
    }
}
