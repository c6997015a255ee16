/*
 * Holds the read and update restrictions of a content item, each optional, and keeps the source
 * JSON, which is written as a string during serialization because its field is transient.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class ContentRestrictions implements Serializable {
    private static final long serialVersionUID = 42L;
    private final ContentRestriction read;
    private final ContentRestriction update;
    private transient JSONObject asJson;

    /**
     * A missing read or update object leaves that field null; a present one must carry an
     * operation string, which ContentRestriction reads with getString.
     */
    public ContentRestrictions(JSONObject obj) {
        this.asJson = obj;
        JSONObject so = obj.optJSONObject("read");
        if (so != null) {
            this.read = new ContentRestriction(so);
        } else {
            this.read = null;
        }
        so = obj.optJSONObject("update");
        if (so != null) {
            this.update = new ContentRestriction(so);
        } else {
            this.update = null;
        }
    }

    public JSONObject getAsJson() {
        return this.asJson;
    }

    public Optional<ContentRestriction> getRead() {
        if (this.read == null) {
            return Optional.empty();
        }
        return Optional.of(this.read);
    }

    public Optional<ContentRestriction> getUpdate() {
        if (this.update == null) {
            return Optional.empty();
        }
        return Optional.of(this.update);
    }

    /**
     * Appends the JSON string after the default fields, and readObject parses it again in the same
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.asJson.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.asJson = new JSONObject((String) in.readObject());
    }
}
