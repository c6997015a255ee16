/*
 * Static helpers over OpenCMIS objects for the Alfresco job runner: they convert between object
 * ids and workspace nodeRefs, test base types, fetch objects by path or id, build an AspectTree of
 * the secondary-type hierarchy, and derive a Share link or a parent folder from a fileable object.
 * The two fetch methods return null instead of throwing when the input is empty or the object is
 * not found, and wrap each object they find with ProxyHandler.newInstance. makeLink combines
 * getPath and makeNodeRef, and makeNodeRef relies on parseNodeRef, so all links carry a normalised
 * id.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.Aspect;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class CmisObjectUtils {

    public static String parseNodeRef(String in) {
        String removeStart = in.replace("workspace://SpacesStore/", "");
        /* Strip any version suffix after the last ';' of the nodeRef. */
        int index = removeStart.lastIndexOf(';');
        // The test is index > 0, so a ';' at position 0 is kept and a bare id with no ';' passes
        // through unchanged.
        if (index > 0) {
            removeStart = removeStart.substring(0, index);
        }
        return removeStart;
    }

    /**
     * The id is parsed before the prefix is added, so an id that already has the prefix or a
     * version suffix still gives exactly one prefix and no suffix.
     */
    public static String makeNodeRef(CmisObject in) {
        String id = parseNodeRef(in.getId());
        return "workspace://SpacesStore/" + id;
    }

    /**
     * A null object gives false rather than an exception. isDocument below follows the same rule.
     */
    public static boolean isFolder(CmisObject obj) {
        if (obj == null) {
            return false;
        }
        ObjectType type = obj.getBaseType();
        return type.getBaseTypeId().equals(BaseTypeId.CMIS_FOLDER);
    }

    public static boolean isDocument(CmisObject obj) {
        if (obj == null) {
            return false;
        }
        ObjectType type = obj.getBaseType();
        return type.getBaseTypeId().equals(BaseTypeId.CMIS_DOCUMENT);
    }

    /**
     * An empty or null path is logged and gives null without contacting the server.
     */
    public static CmisObject getObjectFromPath(String path, Session session) {
        if (path == null || path.isEmpty()) {
            Logger.getLogger(CmisObjectUtils.class.getName()).log(Level.WARNING, "Path is null");
            return null;
        }
        CmisObject obj = null;
        try {
            OperationContext oc = session.createOperationContext();
            // Caching is turned off for this read, so the object comes from the server rather than
            // from the session cache.
            oc.setCacheEnabled(false);
            // Only CmisObjectNotFoundException is swallowed. It leaves obj null and is logged by
            // the check below, while other CMIS errors propagate to the caller.
            obj = session.getObjectByPath(path, oc);
        } catch (CmisObjectNotFoundException e) {
        }
        if (obj == null) {
            Logger.getLogger(CmisObjectUtils.class.getName()).log(Level.WARNING, "No object for path {0}", path);
            return null;
        }
        obj = (CmisObject) ProxyHandler.newInstance(obj);
        return obj;
    }

    public static CmisObject getObject(String objectId, Session session) {
        if (objectId == null || objectId.isEmpty()) {
            return null;
        }
        CmisObject obj = null;
        try {
            obj = session.getObject(objectId);
        } catch (CmisBaseException ex) {
            Logger.getLogger(CmisObjectUtils.class.getName()).log(Level.WARNING, "No object for {0}", new Object[]{objectId});
            return obj;
        }
        obj = (CmisObject) ProxyHandler.newInstance(obj);
        return obj;
    }

    public static AspectTree getAllAspects(Session sess, CloudCredentials cc) {
        AspectTree ret = new AspectTree(cc.getHost());
        // A depth of -1 asks for every level below cmis:secondary, and true includes property
        // definitions. Each returned tree becomes a root of the AspectTree, which is keyed by the
        // credentials' host.
        List<Tree<ObjectType>> trees = sess.getTypeDescendants("cmis:secondary", -1, true);

        for (Tree<ObjectType> t : trees) {
            AspectTree.Node node = ret.addRootNode(new Aspect(t.getItem().getId(), 
                    t.getItem().getDisplayName(), t.getItem().getDescription()));
            addSubFromTree(node, t.getChildren());
        }
        return ret;
    }

    /**
     * Depth-first recursion that mirrors the type tree, so each aspect sits under the node of its
     * CMIS parent type.
     */
    private static void addSubFromTree(AspectTree.Node node, Collection<Tree<ObjectType>> children) {
        for (Tree<ObjectType> t : children) {
            AspectTree.Node cn = node.addChild(new Aspect(t.getItem().getId(),
                    t.getItem().getDisplayName(), t.getItem().getDescription()));
            addSubFromTree(cn, t.getChildren());
        }
    }

    /**
     * Returns the first non-null, non-empty path. The empty string means "no usable path", and
     * makeLink and getPermissions depend on that.
     */
    public static String getPath(FileableCmisObject doc) {
        for (String path : doc.getPaths()) {
            if (path != null && !path.isEmpty()) {
                return path;
            }
        }
        return "";
    }

    /**
     * Calculates the URL to a file in the Alfresco cloud and returns this.
     */
    public static String makeLink(String alfrescoHost, FileableCmisObject doc) {

        String firstPart;

        String sitePart = "";
        String path = getPath(doc);
        if (!path.isEmpty()) {
            String[] parts = path.split("/");
            if (parts.length > 2 && parts[1].equals("Sites")) {
                sitePart = parts[2];
            }
        }
        if (sitePart.isEmpty()) {
            firstPart = alfrescoHost + "/share/page/document-details?nodeRef=";
        } else {
            firstPart = alfrescoHost + "/share/page/site/" + sitePart + "/document-details?nodeRef=";
        }

        String url = firstPart + makeNodeRef(doc);

        return (url);
    }

    public static Optional<Folder> getFolder(FileableCmisObject doc) {
        List<Folder> parents = doc.getParents();
        // No parents, or a null list, gives an empty Optional.
        if (parents == null || parents.isEmpty()) {
            return Optional.empty();
        }
        for (Folder f : parents) {
            /* Return the first parent that has a non-empty path. */
            if (f != null && !f.getPath().isEmpty()) {
                return Optional.of(f);
            }
        }
        /* else return first entry, which could be null */
        return Optional.of(parents.get(0));
    }
}
