/*
 * Turns a CMIS document's ACL into a set of FilePermission values. The REST client and the CMIS
 * session are opened in the constructor but may stay null if that fails, and initConnection tries
 * again before each getPermissions call. Both caches hold at most 1024 entries.
 * Principal-to-permission results expire after the configured number of minutes, and
 * username-to-Person lookups expire after one day, so repeated principals do not hit the REST API
 * again.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Principal;

public class PermissionHelper {
    private static final Logger LOG = Logger.getLogger(PermissionHelper.class.getName());

    /**
     * Null after a failed login. initConnection rebuilds it later.
     */
    private RestActions rest;
    private final Cache<String, FilePermission> principalToPermissionCache;
    private final Cache<String, Person> usernameToPersonCache;
    private Session session = null;

    /**
     * A failed REST login is logged rather than thrown, so construction always succeeds.
     */
    public PermissionHelper() {
        try {
            rest = new RestActions(new HttpHelper());
        } catch (NotLoggedInException ex) {
            Logger.getLogger(PermissionHelper.class.getName()).log(Level.WARNING, null, ex);
            rest = null;
        }
        session = CMISSessionFac.getSession();
        /* build caches that expire... Just so we don't have to lookup
         * permission and people on the rest API for the same person or file.
         */
        SettingsFile settings = SettingsFile.getInstance();
        this.principalToPermissionCache = CacheBuilder.newBuilder()
                .maximumSize(1024L)
                .expireAfterWrite(settings.getCacheTimeoutMinutesPermissions(), TimeUnit.MINUTES)
                .build();
        this.usernameToPersonCache = CacheBuilder.newBuilder()
                .maximumSize(1024L)
                .expireAfterWrite(1L, TimeUnit.DAYS)
                .build();
    }

    /**
     * Tries to reopen the rest and Cmis connection if they are down.
     *
     * @return false if we were unable to log into the Rest/CMIS api
     */
    private boolean initConnection() {
        // The session is checked first, and no REST login is tried without a session.
        if (session == null) {
            session = CMISSessionFac.getSession();
        }
        if (session == null) {
            return false;
        }
        if (rest == null) {
            try {
                rest = new RestActions(new HttpHelper());
            } catch (NotLoggedInException ex) {
                LOG.log(Level.WARNING, "Failed to log into alfresco rest service {0}",
                        ex.getMessage());
                return false;
            }
        }
        return true;
    }
    /**
     * An empty set means no connection could be made. This differs from the single company-wide
     * entry returned when a document has no ACL.
     */
    public Set<FilePermission> getPermissions(Document doc) {
        Set<FilePermission> ret = new HashSet<>();

        if (!initConnection()) {
            return ret;
        }
        if (doc.getAcl() == null) {
            /* No ACL loaded, so pull a fresh copy from the session */
            doc = (Document) session.getObjectByPath(CmisObjectUtils.getPath(doc));
        }
        if (doc.getAcl() == null) {
            /* If there is no ACL, then the document is accessible companywide */
            ret.add(FilePermission.newCompanyWide());
            return ret;
        }
        // Each ACE principal maps to one permission. Principals that cannot be resolved add an
        // "unknown" entry.
        for (Ace ace : doc.getAcl().getAces()) {
            Principal principal = ace.getPrincipal();
            FilePermission scope = alfrescoPrincipleToFilePermission(principal.getId());
            ret.add(scope);
        }
        return ret;
    }

    private FilePermission alfrescoPrincipleToFilePermission(String principle) {
        try {
            // The loader's result is cached, including "unknown" results, so an unresolved
            // principal is not looked up again until the entry expires.
            return principalToPermissionCache.get(principle, () -> {
                switch (principle) {
                    case "GROUP_EVERYONE":
                        return FilePermission.newCompanyWide();
                    case "guest":
                        return FilePermission.newEveryone();
                    default:
                        if (principle.startsWith("GROUP_")) {
                            // Six characters is the length of "GROUP_". Example: "GROUP_sales"
                            // gives the department "sales".
                            String gname = principle.substring(6);
                            return FilePermission.newDepartment(gname);
                        } else if (!principle.equals("ROLE_OWNER")) {
                            Person person = getPerson(principle);
                            if (person != null) {
                                return FilePermission.newUser(person.getEmail(), person.getUsername());
                            }
                        }
                }
                return FilePermission.newUnknown();
            });
        } catch (ExecutionException ex) {
            LOG.log(Level.WARNING, null, ex);
            return FilePermission.newUnknown();
        }
    }

    /**
     * Reached only after initConnection has succeeded, so rest is set. On a cache miss the person
     * is loaded through RestActions, and a failure in that lookup is logged and returns null.
     */
    private Person getPerson(String username) {
        try {
            return (usernameToPersonCache.get(username, () -> {
                return rest.personFromUsername(username);
            }));
        } catch (ExecutionException ex) {
            LOG.log(Level.WARNING, null, ex);
            return (null);
        }
    }
}
