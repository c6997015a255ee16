/*
 * Opens CMIS sessions to an Alfresco server over the AtomPub binding, either from the stored
 * credentials or from credentials passed in. Each call builds a new session factory and session;
 * nothing is cached. When opening fails, the exception message is kept in one static field that
 * every caller shares, and callers read it through getLastFailureReason after receiving null.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

public class CMISSessionFac {

    private static final Logger LOG = Logger.getLogger(CMISSessionFac.class.getName());
    private static final boolean USE_ATOM_BINDING = true;
    /**
     * Static and shared across threads, so it holds the message of the most recent failure from
     * any caller.
     */
    private static String lastFailureReason = "";

    public static Session getSession() {
        SettingsFile settings = SettingsFile.getInstance();
        Optional<CloudCredentials> opt = settings.getCloudCredentials();
        if (opt.isEmpty() == true) {
            LOG.severe("No credentials set for alfresco");
            return null;
        }
        CloudCredentials cc = opt.get();
        return getSession(cc);

    }

    public static Session getSession(CloudCredentials connection) {
        String host = connection.getHost();
        String user = connection.getUser();
        String pass = connection.getPwd();
        // Host and user must be non-empty; the password is not checked.
        if (host == null || user == null || host.isEmpty() == true || user.isEmpty() == true) {
            return null;
        }
        Map<String, String> parameter = new HashMap<>();
        parameter.put(SessionParameter.USER, user);
        parameter.put(SessionParameter.PASSWORD, pass);

        if (USE_ATOM_BINDING == true) {

            // The AtomPub address is the configured host followed directly by Alfresco's public
            // CMIS 1.1 atom path.
            parameter.put(SessionParameter.ATOMPUB_URL, host + "/alfresco/api/-default-/public/cmis/versions/1.1/atom");
            parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        }
        SessionFactory factory = SessionFactoryImpl.newInstance();

        try {
            // The first repository the server lists is used.
            Session sess = factory.getRepositories(parameter).get(0).createSession();
            // include ACLs when objects are fetched through this session
            OperationContext oc = sess.getDefaultContext();
            oc.setIncludeAcls(true);
            return sess;

        } catch (CmisBaseException ex) {
            // Only CmisBaseException is caught here; its message becomes the shared failure reason
            // and null is returned.
            lastFailureReason = ex.getLocalizedMessage();
            Logger.getLogger(CMISSessionFac.class.getName()).log(Level.SEVERE, "Failed to get alfresco session ", ex);
            return null;
        }

    }

    public static String getLastFailureReason() {
        return lastFailureReason;
    }
}
