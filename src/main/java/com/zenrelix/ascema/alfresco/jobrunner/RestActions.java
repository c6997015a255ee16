/*
 * Wraps Alfresco REST and web-script endpoints for one server: looking up a person, resolving a
 * shared link to a node ID, adding comments, reading and changing tags, moving, copying and
 * deleting documents, and turning off a shared link. Each method builds a URL from the host taken
 * from the HttpHelper and sends the request through that helper. Every method catches
 * NotLoggedInException and logs it, so callers get null, an empty string, an empty set, false or
 * an empty Optional instead. The tag methods build on each other: replaceTag, addNewTags and
 * removeTags first read the current tags with getTags, then call removeTag or setTags, each as a
 * separate request. Object IDs go through CmisObjectUtils.parseNodeRef before they are put into
 * node URLs.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.google.common.net.UrlEscapers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST Actions are managed by the helper.
 */
public class RestActions {

    /**
     * Copied once in the constructor, so a later change to the helper's host is not seen by this
     * instance.
     */
    private final String host;
    private final HttpHelper httpHelper;

    public RestActions(HttpHelper helper) {
        this.host = helper.getHost();
        this.httpHelper = helper;
    }

    public String getHost() {
        return host;
    }
    
    public Person personFromUsername(String username) {
        try {
            // The username is escaped as one path segment, so a space or '/' cannot change the
            // path; for example "a b" becomes "a%20b".
            String url = host + "/alfresco/service/api/people/" + UrlEscapers.urlPathSegmentEscaper().escape(username);
            String s = httpHelper.runGetCommand(url, "?");
            // An empty reply and a NotLoggedInException both give null, so callers must check for
            // null.
            if (s.isEmpty()) {
                return null ;
            }
            JSONObject obj = new JSONObject(s);
            return new Person(obj) ;
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
            return null ;
        }
    }
    
    /**
     * Get the actual node ID of an object, given its shared link ID.
     * Strip off any leading "workspace://SpacesStore/" portion.
     * @param shareId shared link ID
     * @return node ID, or an empty string if not found
     */
    public String objectIdFromShareId(String shareId) {
        
        try {
            // A null or empty share ID returns "" without sending any request.
            if (shareId == null || shareId.isEmpty()) {
                return "" ;
            }
            String url = host + "/alfresco/s/api/internal/shared/share/" + UrlEscapers.urlPathSegmentEscaper().escape(shareId);
            String s = httpHelper.runGetCommand(url, "?");
            if (s.isEmpty()) {
                return "" ;
            }
            JSONObject json = new JSONObject(s) ;
            // org.json's optString returns "" for a missing key, so the empty check below covers
            // both an absent and a blank nodeRef.
            String nodeRef = json.optString("nodeRef") ;
            if (nodeRef==null || nodeRef.isEmpty())  {
                return "" ;
            }
            return CmisObjectUtils.parseNodeRef(nodeRef) ;
            
            
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
        }
        
        // Reached only after a NotLoggedInException, so every failure path gives the same empty
        // string.
        return "" ;
    }

    public void comment(String objectId, String comment) {
        try {
            // The comment is posted as {"content": comment}. The reply is ignored, so the caller
            // gets no sign of whether it succeeded.
            String url = host + "/alfresco/api/-default-/public/alfresco/versions/1/nodes/" + CmisObjectUtils.parseNodeRef(objectId) + "/comments" ;
            JSONObject json = new JSONObject();
            json.put("content", comment) ;
            // The body is sent as JSON, as in the move and copy calls.
            HttpEntity ent = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
            httpHelper.runPostCommand(url, "?", ent);
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
        }

    }

    /**
     * Get all tags for a CMIS object.
     * @param objectId CMIS object ID
     * @return set of tags
     */
    public Set<Tag> getTags(String objectId) {
        String url = host + "/alfresco/api/-default-/public/alfresco/versions/1/nodes/" + CmisObjectUtils.parseNodeRef(objectId) + "/tags";
        Set<Tag> ret = new HashSet<>() ;
        String s;
        try {
            // Unlike most methods here, a NotLoggedInException is logged at SEVERE, and an empty
            // set is returned.
            s = httpHelper.runGetCommand(url, "?");
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.SEVERE, null, ex);
            return ret ;
        }
        if (s.isEmpty()) {
            return ret;
        }
        JSONArray arr = null ;
        JSONObject base = new JSONObject(s);
        // The reply is expected as {"list":{"entries":[{"entry":{"id":..,"tag":..}}]}}. A missing
        // "list" or "entries" gives an empty set.
        base = base.optJSONObject("list") ;
        if (base != null) {
            arr = base.optJSONArray("entries") ;
        }
        if (arr == null) {
            return ret ;
        }
        int len = arr.length();
        
        for (int i = 0 ; i < len ; i++) {
            JSONObject tag = arr.getJSONObject(i) ;
            tag = tag.getJSONObject("entry") ;
            
            if (tag != null) {
                String t = tag.optString("tag") ;
                String id = tag.optString("id") ;
                if (t != null && id != null) {
                    // The id is kept with the text because removeTag deletes a tag by its id, not
                    // by its text.
                    ret.add(new Tag(id, t));
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Replace a tag, given the old and new tags.
     * @param objectId CMIS object ID
     * @param oldTag tag to remove
     * @param newTag tag to add
     */
    public void replaceTag(String objectId, String oldTag, String newTag) {
        // Matching is exact and case-sensitive, and only the first match is removed. newTag is
        // still added when oldTag is missing. Example: tags {a,b}, replaceTag(id,"a","c") deletes
        // a, then addNewTags reads the tags again ({b}) and posts c.
        Set<Tag> existingtags = getTags(objectId) ;
        for (Tag t : existingtags) {
            if (t.getValue().equals(oldTag)) {
                removeTag(t, objectId) ;
                break ;
            }
        }
        List<String> list = new ArrayList<>() ;
        list.add(newTag);
        addNewTags(objectId, list) ;
    }
    
    /**
     * Add new tag(s) that the object does not already have.
     * @param objectId CMIS object ID
     * @param newTags tags to add
     * @return true if nothing needed adding or the tags were added
     */
    public boolean addNewTags(String objectId, Collection<String> newTags) {
        Set<Tag> existingtags = getTags(objectId) ;
        // A copy, so the caller's collection is never changed and duplicate names collapse into
        // one.
        Set<String> needToAdd = new HashSet<>(newTags) ;
        
        for (Tag existing : existingtags) {
            if (existing.isInList(needToAdd)) {
                // Names the object already carries are dropped, so only missing tags are posted.
                // Example: existing {a,b} and new [b,c] leave {c}, which is posted as the single
                // object {"tag":"c"}.
                needToAdd.remove(existing.getValue()) ;
            }
        }
        
        if (!needToAdd.isEmpty()) {
            return setTags(objectId, existingtags, needToAdd, false) ;
        }
        
        // Nothing missing means no request is sent, and the method counts that as success.
        return true ;
    }
    
    /**
     * Matching is case-insensitive, unlike replaceTag, and every matching tag for each name is
     * deleted. The result is true once any delete has been sent, whatever the server replied.
     * Example: tags {Draft} with ["draft"] deletes Draft and returns true.
     */
    boolean removeTags(String objectId, Collection<String> tagsToRemove) {
        boolean ret = false ;
        Set<Tag> existingtags = getTags(objectId);

        for (String s : tagsToRemove) {
            for (Tag t : existingtags) {
                if (t.getValue().equalsIgnoreCase(s)) {
                    removeTag(t, objectId) ;
                    ret = true ;
                }
            }
        }
        return ret ;
    }

    private void removeTag(Tag tag, String objectId) {
        try {
            // The tag is identified in the URL by its server-side id.
            String url = host + "/alfresco/api/-default-/public/alfresco/versions/1/nodes/" + CmisObjectUtils.parseNodeRef(objectId) + "/tags/" + tag.getId();
            httpHelper.runDeleteCommand(url, "?");
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * With replace set, existing tags not in the new set are deleted before the post. The only
     * caller in this file passes false, so existing tags are kept.
     */
    private boolean setTags(String objectId, Set<Tag> existingTags, Set<String> newtagStrings, boolean replace) {
        boolean ret = false ;
        if (replace) {
            for (Tag t : existingTags) {
                if (!newtagStrings.contains(t.getValue())) {
                    removeTag(t, objectId) ;
                }
            }
        }
        // An empty set returns false without posting, even after removals in replace mode.
        if (newtagStrings.isEmpty()) {
            return false ;
        }

        String url = host + "/alfresco/api/-default-/public/alfresco/versions/1/nodes/" + CmisObjectUtils.parseNodeRef(objectId) + "/tags";
        try {
            HttpEntity ent ;
            // several tags are posted as an array, a single tag as an object
            if (newtagStrings.size() > 1) {
                JSONArray arr = new JSONArray() ;
                for (String t : newtagStrings) {
                    JSONObject tagObj = new JSONObject() ;
                    tagObj.put("tag", t) ;
                    arr.put(tagObj);
                }
                
                ent = new StringEntity(arr.toString(), ContentType.APPLICATION_JSON);
            }
            else {
                JSONObject json = new JSONObject() ;
                // The set has exactly one element here, so the first array slot is that tag.
                json.put("tag", newtagStrings.toArray()[0]) ;
                ent = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
            }
            String s = httpHelper.runPostCommand(url, "?", ent);
            // Success means only that the server sent back a non-empty body.
            ret = !s.isEmpty() ;
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
        }

        return ret;
    }
    
    public void moveFile(Document doc, String qFolderId) {
        try {
            // The folder ID is placed as given under workspace/SpacesStore. The body is
            // {"nodeRefs":[nodeRef of doc]}, and the reply is ignored.
            String url = host + "/alfresco/service/slingshot/doclib/action/move-to/node/workspace/SpacesStore/" + qFolderId ;
            JSONArray arr = new JSONArray() ;
            arr.put(CmisObjectUtils.makeNodeRef(doc));
            JSONObject body = new JSONObject() ;
            body.put("nodeRefs", arr) ;
            ContentType contentType = ContentType.APPLICATION_JSON ;
            StringEntity ent = new StringEntity(body.toString(), contentType);
            httpHelper.runPostCommand(url, "?", ent);
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
        }
    }
    
    public Optional<JSONObject> copyFile(Document doc, String destinationFolder) {
        try {
            String url = host + "/alfresco/service/slingshot/doclib/action/copy-to/node/workspace/SpacesStore/" + destinationFolder ;
            JSONArray arr = new JSONArray() ;
            arr.put(CmisObjectUtils.makeNodeRef(doc));
            JSONObject body = new JSONObject() ;
            body.put("nodeRefs", arr) ;
            StringEntity ent = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
            String s = httpHelper.runPostCommand(url, "?", ent);
            // The parsed reply is returned only when it is non-empty. An empty reply or a
            // NotLoggedInException gives Optional.empty().
            if (!s.isEmpty()) {
                JSONObject ret = new JSONObject(s);
                return Optional.of(ret) ;
            }
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }
    
    public void removeFile(String objectId) {
        try {
            // The object ID is parsed into a node ref, as for the tag calls.
            String url = host + "/alfresco/api/-default-/public/alfresco/versions/1/nodes/" + CmisObjectUtils.parseNodeRef(objectId) ;
            // Deletes the node at this URL. The reply is ignored.
            httpHelper.runDeleteCommand(url, "?");
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.WARNING, null, ex);
        }
    }
    
    public void disableSharedLink(String shareId) {
        try {
            // The share ID is escaped as one path segment before being added to the unshare URL,
            // and the server's reply is printed to standard error.
            String url = host + "/alfresco/s/api/internal/shared/unshare/" + UrlEscapers.urlPathSegmentEscaper().escape(shareId);
            String s = httpHelper.runDeleteCommand(url, "?");
            if (s.isEmpty()) {
                
            }
            System.err.println("s=" + s) ;
        } catch (NotLoggedInException ex) {
            Logger.getLogger(RestActions.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
