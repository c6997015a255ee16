/*
 * Links the agent to an Office 365 tenant and answers the server's requests for it. testConnection
 * checks credentials on demand, and three event-bus handlers fetch users and groups, send alert
 * emails and fetch sensitivity labels. Each of these four methods opens its own O365Client, and
 * results go back through the endpoint client that serverConnection returns, but only when one is
 * present. Only non-transient instances register on the shared EventBus, in the constructor, and
 * stop() unregisters them. When stored credentials are missing or are not of type O365, the user
 * and label requests answer with empty results.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetMIPLabelsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.google.common.eventbus.Subscribe;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;
import com.microsoft.graph.beta.models.security.SensitivityLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365Monitor implements ICloudMonitor {
    private final static Logger LOG = Logger.getLogger(O365Monitor.class.getName());

    private final IEndpointClientFac serverConnection;
    /**
     * Written by stop() and read by the handlers, which can run on a different thread from the
     * caller of stop(). volatile makes the new value visible to them without locking.
     */
    private volatile boolean stop = false;
    private final boolean isTransient;

    public O365Monitor( IEndpointClientFac serverConnection, boolean isTransient){
        this.serverConnection = serverConnection;
        this.isTransient = isTransient;
        if (!isTransient){
            EventBus.eventBus.register(this);
        }
    }

    @Override
    public void stop(){
        if (!isTransient){
            EventBus.eventBus.unregister(this);
        }

        stop = true;
    }

    @Override
    public MonitorType getType(){
        return ICloudMonitor.MonitorType.O365;
    }

    @Override
    public boolean testConnection( CloudCredentials cc ){

        if ( cc.areEmptyCredentails() ){
            Optional<CloudCredentials> ccopt = SettingsFile.getInstance().getCloudCredentials();
            if ( ccopt.isEmpty() || !ccopt.get().getType().equals(DeviceType.O365)){
                LOG.log( Level.INFO, "no o365 credentials in set connection");

                Optional<IEndpointClient> opt = serverConnection.getClient();
                if ( opt.isPresent()){
                    opt.get().send3rdPartyConnectionStatus( new ConnectionStatus("","","no stored credentials", false));
                }
                return false;
            }

            cc = ccopt.get();
        }

        O365Client client = new O365Client();
        boolean ok = client.connect( cc );

        String host = cc.getHost();
        String reason = "";

        // connect() may report success while the client still is not connected, so both checks
        // must pass before the connection counts as good.
        if ( !ok || !client.isConnected()){
            ok = false;
            reason = client.getLastErrorMessage();
        }

        LOG.log(Level.INFO, "O365 connection is {0}", ok);

        String tenantName = "";
        if ( ok ){
            tenantName = client.getTenantName();
        }

        Optional<IEndpointClient> opt = serverConnection.getClient();
        if ( opt.isPresent()){
            opt.get().send3rdPartyConnectionStatus( new ConnectionStatus(cc.getDisplayName(), tenantName,reason, ok));
        }

        return ok;
    }

    @Subscribe
    void getUsersAndGroups( GetCloudUsersEvent ev ){

        if ( stop ) return;

        LOG.info("fetch users and groups");
        SettingsFile settings = SettingsFile.getInstance();

        Optional<CloudCredentials> ccopt = settings.getCloudCredentials();
        if ( ccopt.isEmpty() || !ccopt.get().getType().equals(DeviceType.O365) ){
            LOG.info("no credentails for o365");
            Optional<IEndpointClient> opt = serverConnection.getClient();
            if ( opt.isPresent()){
                opt.get().setCloudUsers( Collections.emptySet(), Collections.emptySet(), PlatformSubType.NONE, "", true, true);
            }
            return;
        }

        CloudCredentials cc = ccopt.get();
        String host = cc.getHost();

        O365Client client = new O365Client();
        // Uses the no-argument connect, unlike testConnection, which passes the credentials in
        // explicitly.
        client.connect();
        if ( !client.isConnected() ) return;

        Set<CloudUser> retUser = new HashSet<>();
        List<User> allUsers = client.getAllUsers();
        for ( User u : allUsers ){
            retUser.add( O365Client.toCloudUser(u, host));
        }

        LOG.log(Level.INFO, "found {0} users", retUser.size());

        Set<CloudGroup> retGroup = new HashSet<>();
        List<Group> allGroups = client.getAllGroups();
        for ( Group g : allGroups ){
            retGroup.add( O365Client.toCloudGroup(g, host));
        }

        LOG.log(Level.INFO, "found {0} groups", retGroup.size());

        // Checked again after the fetch, which can take a long time, so results gathered after
        // stop() are thrown away instead of being sent.
        if ( stop ) return;

        Optional<IEndpointClient> opt = serverConnection.getClient();
        if ( opt.isPresent()){
            opt.get().setCloudUsers( retUser, retGroup, PlatformSubType.NONE, cc.getHost(), true, true);
        }
    }

    @Subscribe
    public void alert( AlertEvent s ){
        if ( s.getCloudConfig() != null ){
            O365Client client = new O365Client();
            client.connect();

            if (!client.isConnected() ){
                LOG.warning("Failed to connect to office 365 - not sending alert email");
                return;
            }

            ServerUIDetails ui = s.getDetails();
            // Rewrites the host in the event's own UI details to the server URL from the settings
            // before any links are built. This changes the event's object in place.
            ui.updateHostFromAgentView( SettingsFile.getInstance().getServerUrl() );

            for ( CloudUser user : s.getCloudConfig().getUsers() ){
                client.sendEmail(s.getCloudConfig().getFromEmail(), s.getCloudConfig().getCcEmail(),
                        user.getEmail(), s.getAlert().getTitle(), s.getAlert().getBody(), ui.getUrlForO365(user.getId()));
            }
        }
    }

    @Subscribe
    public void getMipsLabels( GetMIPLabelsEvent ev ){
        Optional<CloudCredentials> ccopt = SettingsFile.getInstance().getCloudCredentials();
        if ( ccopt.isEmpty() || !ccopt.get().getType().equals(DeviceType.O365) ){
            LOG.info("no credentails for o365");
            Optional<IEndpointClient> opt = serverConnection.getClient();
            if ( opt.isPresent()){
                opt.get().sendMipLabels( Collections.emptyList(), "");
            }
            return;
        }

        O365Client client = new O365Client();
        client.connect();
        if ( !client.isConnected() ){
            LOG.warning("Failed to connect to office 365 - not sending mip labels");
            return;
        }

        String hostname = ccopt.get().getHost();

        List<MIPLabel> ret = new ArrayList<>();

        List<SensitivityLabel> labels = client.getSensitivityLabels();
        for ( SensitivityLabel l : labels ){
            // Only labels marked appliable are forwarded. Each one's name is its full parent path,
            // and each is tagged with the credentials' host.
            if ( l.getIsAppliable() ){
                MIPLabel mip = new MIPLabel(hostname, l.getId(), nameFromLabel(l), l.getColor(), l.getDescription(),
                        l.getTooltip(), l.getHasProtection(), l.getIsActive(), l.getIsAppliable() );
                ret.add(mip);
            }
        }

        Optional<IEndpointClient> opt = serverConnection.getClient();
        if ( opt.isPresent()){
            opt.get().sendMipLabels( ret, hostname);
        }
    }

    // full label path, parents first, separated by " / "
    private String nameFromLabel(final SensitivityLabel l ){
        // Walks up the parent chain until it reaches a label without a parent. For example, a
        // label "Secret" whose parent is "Confidential" becomes "Confidential / Secret".
        String ret = l.getName();

        SensitivityLabel label = l;
        while ( label.getParent() != null ){
            ret = label.getParent().getName() + " / " + ret;
            label = label.getParent();
        }

        return ret;
    }

}
