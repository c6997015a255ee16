/*
 * Answers server requests about an Alfresco repository: it lists the aspect tree, checks whether a
 * path exists, and tests stored or supplied credentials. Each answer goes back through the
 * endpoint client when one is present. A non-transient instance joins the shared event bus in its
 * constructor and leaves it in stop, so the two @Subscribe handlers only fire for such instances,
 * while testConnection can be called directly either way. Repository access goes through
 * CMISSessionFac, whose last failure reason becomes the reason text sent to the server.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.events.CheckPathEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetAspectsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;

public class AlfrescoMonitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(AlfrescoMonitor.class.getName());
    private final IEndpointClientFac serverConnection ;
    /**
     * When true the instance never joins the event bus, so stop has nothing to unregister.
     */
    private final boolean isTransient;

    public AlfrescoMonitor(IEndpointClientFac serverConnection, boolean isTransient) {
        this.serverConnection = serverConnection;
        this.isTransient = isTransient;
        if (!isTransient) {
            EventBus.eventBus.register(this);
        }
    }

    @Override
    public void stop() {
        if (!isTransient) {
            EventBus.eventBus.unregister(this);
        }
    }

    @Override
    public ICloudMonitor.MonitorType getType() {
        return ICloudMonitor.MonitorType.ALFRESCO;
    }

    @Subscribe
    void getAspects(GetAspectsEvent ev) {
        
        Optional<CloudCredentials> ccopt = SettingsFile.getInstance().getCloudCredentials();
        if( ccopt.isPresent()==true) {
            // Starts from an empty tree for the stored host, so the server still gets a reply
            // naming that host when no CMIS session can be opened.
            AspectTree tree = new AspectTree(ccopt.get().getHost());
            Session session = CMISSessionFac.getSession();
            if( session!=null ){
                tree = CmisObjectUtils.getAllAspects(session, ccopt.get());
            }
            Optional<IEndpointClient> client = serverConnection.getClient();
            if( client.isPresent()==true ){
                client.get().sendAlfrescoAspects(tree, ccopt.get().getHost() );
            }
        } else{
            // Without stored credentials an empty tree with an empty host is still sent, so the
            // request is answered whenever a client is available.
            Optional<IEndpointClient> client = serverConnection.getClient();
            if( client.isPresent()==true ){
                client.get().sendAlfrescoAspects(new AspectTree(""), "" );
            }
        } 
    }

    @Subscribe
    void checkPath(CheckPathEvent ev) {
        // ok stays false unless the lookup returns an object; reason then comes from one of three
        // places: Not Found for a null result, the exception message for a rejected path, or the
        // factory's last failure when no session opened.
        boolean ok = false;
        String reason = "";
        Session session = CMISSessionFac.getSession();
        if( session!=null ){
            try {
                CmisObject obj = CmisObjectUtils.getObjectFromPath(ev.getPath(), session);
                ok = (obj != null);
                if (ok == false) {
                    reason = "Not Found";
                }
            } catch (IllegalArgumentException e) {
                reason = e.getMessage();
            }
        } else{
            reason = CMISSessionFac.getLastFailureReason();
        }
       
        LOG.log(Level.INFO, "Check Path {0} ok {1} {2}", new Object[]{ev.getPath(), ok, reason});
        Optional<IEndpointClient> client = serverConnection.getClient();
        if( client.isPresent()==true ){
            client.get().sendAlfrescoPathStatus(ok, reason, ev.getPath());
        }

    }

    @Override
    public boolean testConnection(CloudCredentials credentials) {
        SettingsFile settings = SettingsFile.getInstance();
        
        // Empty credentials mean the stored ones are tested; they must exist and be of the
        // ALFRESCO type, otherwise a no stored credentials status is sent and false returned
        // without contacting the repository.
        if (credentials.areEmptyCredentails() == true) {
            Optional<CloudCredentials> ccopt = settings.getCloudCredentials();
            if (ccopt.isEmpty() == true || ccopt.get().getType().equals(DeviceType.ALFRESCO) == false) {
                LOG.log(Level.INFO, "no alfresco credentials in set connection");
                Optional<IEndpointClient> opt = serverConnection.getClient();
                if( opt.isPresent()==true ){
                    opt.get().send3rdPartyConnectionStatus(new ConnectionStatus("", "", "no stored credentials", false));
                }
                return false;
            } else {
                credentials = ccopt.get();
            }
        }
        // Both stages must pass: a CMIS session must open, and only then is a REST login tried;
        // reason holds the message of whichever stage failed first and stays empty on success.
        boolean ok = (null != CMISSessionFac.getSession(credentials));
        String reason = "";
        if( ok==false ){
            reason = CMISSessionFac.getLastFailureReason();
        }
        LOG.log(Level.INFO, "Alfresco cmis connection is {0}", ok);
        
        if (ok == true) {
            RestAuth auth = new RestAuth();
            ok = auth.login(credentials);
            if( ok==false ){
                reason = auth.getLastMessage();
            }
            LOG.log(Level.INFO, "Alfresco rest connection is {0}", ok);
        }
        Optional<IEndpointClient> client = serverConnection.getClient();
        if( client.isPresent()==true ){
            // The status names the credentials actually tested, which are the stored ones when the
            // caller passed empty credentials.
            client.get().send3rdPartyConnectionStatus(new ConnectionStatus(credentials.getDisplayName(), credentials.getHost(), reason, ok));
        }
        return ok;
    }

}
