/*
 * Maps one content JSON object (page, blog post, comment or attachment) into typed fields,
 * building nested space, history, version, restriction, ancestor and child-collection objects only
 * when their keys are present and exposing each optional part through Optional getters. Child
 * collections hold further BaseContent entries, and a non-global container is parsed recursively,
 * so one constructor call can build a whole tree. The source JSON is transient: it is written as a
 * string during serialization and parsed again on read, which also restores the transient
 * _expandable object that getSpaceKey uses.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"EqualsAndHashcode", "ToStringIncludesAllFields"})
public class BaseContent implements Serializable {
    private static final long serialVersionUID = 42L;
    // These type strings are compared against the JSON "type" field; page and blogpost count as
    // root types.
    public static final String PAGE_TYPE = "page";
    public static final String COMMENT_TYPE = "comment";
    public static final String BLOG_TYPE = "blogpost";
    public static final String ATTACHMENT_TYPE = "attachment";
    private String id;
    private final String status;
    private final String type;
    private String title;
    private Space space = null;
    private ContentHistory history = null;
    private Version version = null;
    // Holds one entry per element of the operations array, in order.
    private final List<OperationCheckResult> operations = new ArrayList<>();
    private ContentChildType childTypes = null;
    private ContentRestrictions restrictions = null;
    private AncestorCollection ancestors = null;
    private String downloadLink = null;
    private String bodyText = null;
    // Each collection is built from the matching entry under children or, failing that,
    // descendants.
    private BaseContentCollection pageChildren = null;
    private BaseContentCollection commentChildren = null;
    private BaseContentCollection attachmentChildren = null;
    private String attachmentComment = null;
    private String attachmentMediaType = null;
    // Both fields are transient: readObject rebuilds obj from its serialized string and then
    // derives expandable from obj, so they must be restored in that order.
    private transient JSONObject expandable = null;
    private transient JSONObject obj;
    private String self = "";
    private String webUI = "";

    // Set only when the JSON has a container object whose type is not "global".
    private BaseContent container;

    // status and type are read with getString, so JSON without either key throws JSONException;
    // every other field is optional.
    public BaseContent(final JSONObject obj) {
        this.obj = obj;
        this.id = obj.optString("id");
        if (this.id == null) {
            final Long longId = obj.optLong("id", -1);
            if (longId > -1) {
                this.id = Long.toString(longId);
            }
        }
        this.status = obj.getString("status");
        this.type = obj.getString("type");
        this.title = obj.optString("title");
        if (this.title == null) {
            this.title = "";
        }
        JSONObject so = obj.optJSONObject("space");
        if (so != null) {
            this.space = new Space(so);
        }
        // Kept so getSpaceKey can derive a key when no space object was sent.
        this.expandable = obj.optJSONObject("_expandable");
        so = obj.optJSONObject("history");
        if (so != null) {
            this.history = new ContentHistory(so);
        }
        so = obj.optJSONObject("version");
        if (so != null) {
            this.version = new Version(so);
        }
        so = obj.optJSONObject("childTypes");
        if (so != null) {
            this.childTypes = new ContentChildType(so);
        }
        JSONArray optArr = obj.optJSONArray("operations");
        if (optArr != null) {
            for (int i = 0; i < optArr.length(); i++) {
                this.operations.add(new OperationCheckResult(optArr.getJSONObject(i)));
            }
        }
        so = obj.optJSONObject("restrictions");
        if (so != null) {
            this.restrictions = new ContentRestrictions(so);
        }
        // download defaults to null, so getDownloadLink stays empty when the key is missing; self
        // and webui keep their empty-string defaults.
        JSONObject links = obj.optJSONObject("_links");
        if (links != null) {
            String str = links.optString("download", null);
            if (str != null) {
                this.downloadLink = str;
            }
            str = links.optString("self");
            if (str != null) {
                this.self = str;
            }
            str = links.optString("webui");
            if (str != null) {
                this.webUI = str;
            }
        }
        // Only the storage representation's value is kept as bodyText; other body formats are
        // ignored.
        JSONObject body = obj.optJSONObject("body");
        if (body != null) {
            JSONObject storage = body.optJSONObject("storage");
            if (storage != null) {
                final String text = storage.optString("value");
                if (text != null) {
                    this.bodyText = text;
                }
            }
        }
        JSONArray ancest = obj.optJSONArray("ancestors");
        if (ancest != null) {
            this.ancestors = new AncestorCollection(ancest);
        }
        // descendants is read only when children is absent, so an object carrying both uses
        // children alone.
        JSONObject children = obj.optJSONObject("children");
        if (children == null) {
            children = obj.optJSONObject("descendants");
        }
        if (children != null) {
            JSONObject page = children.optJSONObject("page");
            if (page != null) {
                this.pageChildren = new BaseContentCollection(page);
            }
            final JSONObject attachment = children.optJSONObject("attachment");
            if (attachment != null) {
                this.attachmentChildren = new BaseContentCollection(attachment);
            }
            JSONObject comment = children.optJSONObject("comment");
            if (comment != null) {
                this.commentChildren = new BaseContentCollection(comment);
            }
        }
        // When a metadata object is present, a missing comment or mediaType becomes an empty
        // string, so its getter returns a present but empty Optional.
        JSONObject metadata = obj.optJSONObject("metadata");
        if (metadata != null) {
            this.attachmentComment = metadata.optString("comment");
            this.attachmentMediaType = metadata.optString("mediaType");
        }

        // Any container whose type is not "global", including one with no type, is parsed
        // recursively as another BaseContent and can hold a container of its own.
        JSONObject containerObj = obj.optJSONObject("container");
        if (containerObj != null && containerObj.optString("type") != null
                && !containerObj.optString("type").equals("global")) {
            this.container =
                    new BaseContent(
                            containerObj);
        }
    }

    public String getId() {
        return this.id;
    }

    public String getStatus() {
        return this.status;
    }

    public String getType() {
        return this.type;
    }
    
    // True only for the page and blogpost types.
    public boolean isRootType() {
        return (this.type != null && (
                this.type.equals(BaseContent.PAGE_TYPE) ||
                this.type.equals(BaseContent.BLOG_TYPE)
                ));
    }

    public String getTitle() {
        return this.title;
    }

    public Optional<Space> getSpace() {
        if (this.space == null) {
            return Optional.empty();
        }
        return Optional.of(this.space);
    }

    public JSONObject getObj() {
        return this.obj;
    }
    
    // Replaces the value read from _links.webui at construction.
    public void setWebUI(String s) {
        this.webUI = s;
    }
    
    public String getWebUI() {
        return this.webUI;
    }
    
    // Uses the parsed space's key first. Otherwise it takes the last slash-separated segment of
    // _expandable.space, so "a/b/KEY" gives "KEY". A value made only of slashes splits into no
    // parts and returns an empty string, as does a missing _expandable or space entry.
    public String getSpaceKey() {
        if (space != null) {
            return space.getKey();
        }
        if (this.expandable == null) {
            return "";
        }
        String s = this.expandable.optString("space");
        if (s == null) {
            return "";
        }
        String[] parts = s.split("/");
        if (parts.length == 0) {
            return "";
        }
        String key = parts[parts.length - 1];
        return key;
    }
    
    public Optional<BaseContentCollection> getPageChildren() {
        if (this.pageChildren == null) {
            return Optional.empty();
        }
        return Optional.of(this.pageChildren);
    }
    
    public Optional<BaseContentCollection> getAttachmentChildren() {
        if (this.attachmentChildren == null) {
            return Optional.empty();
        }
        return Optional.of(this.attachmentChildren);
    }
    
    public Optional<BaseContentCollection> getCommentChildren() {
        if (this.commentChildren == null) {
            return Optional.empty();
        }
        return Optional.of(this.commentChildren);
    }
    
    public Optional<ContentHistory> getHistory() {
        if (this.history == null) {
            return Optional.empty();
        }
        return Optional.of(this.history);
    }
    
    public Optional<Version> getVersion() {
        if (this.version == null) {
            return Optional.empty();
        }
        return Optional.of(this.version);
    }
    
    public Optional<AncestorCollection> getAncestors() {
        if (this.ancestors == null) {
            return Optional.empty();
        }
        return Optional.of(this.ancestors);
    }
    
    // Returns the live list, which is empty when the JSON had no operations array.
    public List<OperationCheckResult> getOperations() {
        return operations;
    }

    public Optional<ContentChildType> getChildTypes() {
        if (this.childTypes == null) {
            return Optional.empty();
        }
        return Optional.of(this.childTypes);
    }
    
    public Optional<BaseContent> getContainer() {
        if (this.container == null) {
            return Optional.empty();
        }
        return Optional.of(this.container);
    }

    public Optional<ContentRestrictions> getRestrictions() {
        if (this.restrictions == null) {
            return Optional.empty();
        }
        return Optional.of(this.restrictions);
    }
    
    public Optional<String> getDownloadLink() {
        if (this.downloadLink == null) {
            return Optional.empty();
        }
        return Optional.of(this.downloadLink);
    }

    // Replaces the value parsed from _links.download; passing null makes getDownloadLink empty.
    public void setDownloadLink(final String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public Optional<String> getBodyText() {
        if (this.bodyText == null) {
            return Optional.empty();
        }
        return Optional.of(this.bodyText);
    }
    
    public String getSelf() {
        return this.self;
    }

    public Optional<String> getAttachmentComment() {
        if (this.attachmentComment == null) {
            return Optional.empty();
        }
        return Optional.of(this.attachmentComment);
    }

    public Optional<String> getAttachmentMediaType() {
        if (this.attachmentMediaType == null) {
            return Optional.empty();
        }
        return Optional.of(this.attachmentMediaType);
    }
    
    // Lists only the parsed metadata; body text, links, children, container and the raw JSON are
    // left out.
    @Override
    public String toString() {
        return "BaseContent{" +
                "id=" + this.id +
                ", status=" + this.status +
                ", type=" + this.type +
                ", title=" + this.title +
                ", space=" + this.space +
                ", history=" + this.history +
                ", version=" + this.version +
                ", ancestors=" + this.ancestors +
                ", operations=" + this.operations +
                ", childTypes=" + this.childTypes +
                ", restrictions=" + this.restrictions +
                '}';
    }

    // The raw JSON is appended as a string after the default fields, and readObject must read them
    // in the same order.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.obj.toString());
    }

    // Reads the default fields first, then parses the JSON string again and derives expandable
    // from it, which getSpaceKey relies on.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.obj = new JSONObject((String) in.readObject());
        this.expandable = this.obj.optJSONObject("_expandable");
    }
}
