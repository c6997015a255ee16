/*
 * Serves a Google Workspace connection: it tests admin credentials, gathers directory users and
 * groups, sends alert emails through Gmail and lists Drive labels. Each result is reported to the
 * server through the endpoint client. A non-transient instance subscribes to the shared event bus
 * on construction and unsubscribes in stop(), so only that kind of instance receives the three
 * @Subscribe handlers. stop() also sets a volatile flag that the users-and-groups handler checks
 * before replying. Credentials come either from the caller or from the settings file, and are used
 * only when their type is Google.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetGoogleDriveLabelsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.google.jobrunner.actions.DriveLabelHelper;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleCloudCredentialsWrapper;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.model.Group;
import com.google.api.services.directory.model.User;
import com.google.api.services.gmail.Gmail;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * performs actions for the google drive panel on the config screen
 *
 */
public class GoogleMonitor implements ICloudMonitor {

    private final static Logger LOG = Logger.getLogger(GoogleMonitor.class.getName());
 
    private final IEndpointClientFac serverConnection;
    /**
     * Volatile because stop() and the event handlers can run on different threads; only
     * getUsersAndGroups reads it.
     */
    private volatile boolean stop = false;
    private final boolean isTransient;

    public GoogleMonitor(final IEndpointClientFac serverConnection, final boolean isTransient) {
        this.serverConnection = serverConnection;

        this.isTransient = isTransient;
        
        // Transient monitors never register with the bus, so they only answer direct calls such as
        // testConnection.
        if (!isTransient)
            EventBus.eventBus.register(this);
    }

    @Override
    public void stop() {
        if (!isTransient)
            EventBus.eventBus.unregister(this);
        
        stop = true;
    } 

    @Override
    public MonitorType getType() {

        return MonitorType.GOOGLE;
    }

    @Override
    public boolean testConnection(CloudCredentials credentials) {
        boolean ret = true;

        String reason = "";

        GoogleCloudCredentialsWrapper wrap = new GoogleCloudCredentialsWrapper(credentials);

        // Empty credentials fall back to the stored ones, but only when those are Google
        // credentials. Otherwise the test fails before any directory query.
        if (credentials.areEmptyCredentails()) {
            final Optional<CloudCredentials> ccopt = SettingsFile.getInstance().getCloudCredentials();

            if (!ccopt.isEmpty() && ccopt.get().getType().equals(DeviceType.GOOGLE)) {
                wrap = new GoogleCloudCredentialsWrapper(ccopt.get());
            } else {
                LOG.log(Level.INFO, "no  stored credentials for google");
                reason = "no credential sent or stored";
                ret = false;
            }
        }

        if (ret) {

            // When the credentials cannot be built, the failure reason is taken from the factory's
            // last failure message.
            final Optional<ServiceAccountCredentials> googleCreds = GoogleCredentialsFactory.getCredentailsForAdmin(wrap.getPrivateKey(),
                    wrap.getServiceEmail(),
                    wrap.getAdminEmail());

            if (googleCreds.isEmpty()) {
                ret = false;
                reason = GoogleCredentialsFactory.getLastFailMsg();
            } else {

                final UserGroupGetter ug = new UserGroupGetter(wrap.getDomain());

                final Directory directory = ServiceFactory.getInstance().getDirectoryServiceFromCredentials(googleCreds.get());

                // Fetching users shows that the service account and domain work. Both an empty
                // list and an IOException count as failure.
                try {//check user queries work - not sure if this will indicate correct admin email

                    List<User> allUsers = ug.getUsers(directory);

                    ret = !allUsers.isEmpty();
                } catch (IOException ex) {
                    ret = false;
                    reason += " " + ex.getMessage();

                    Logger.getLogger(GoogleMonitor.class.getName()).log(Level.WARNING, ex.getMessage());
                }

                // Any failure at this step ends with the domain message, replacing the text the
                // catch block appended.
                if (ret == false) {
                    reason = "failed to fetch users - domain might be wrong?";
                    LOG.warning("Failed to fetch users");
                }

                if (ret) {
                    try {
                        // The admin email must resolve to a directory user; on success, the
                        // customer id of that user is logged.
                        Optional<User> user = ug.getUser(directory, wrap.getAdminEmail());

                        if (user.isEmpty()) {
                            ret = false;
                            reason = "admin user is wrong?";
                        } else {
                            LOG.log(Level.INFO,
                                    "Connected for customer {0}", user.get().getCustomerId());
                        }
                    } catch (IOException ex) {
                        ret = false;
                        reason = "admin user is wrong? " + ex.getMessage();

                        Logger.getLogger(GoogleMonitor.class.getName()).log(Level.WARNING, ex.getMessage());
                    }
                }
            }
        }

        LOG.log(Level.INFO, "Google connection is {0}", ret);

        // The status carries the display name and host of the credentials passed in, even when
        // stored ones were used for the test. It is sent only if a client is available, and the
        // boolean is returned either way.
        final Optional<IEndpointClient> opt = serverConnection.getClient();

        if (opt.isPresent())
            opt.get().send3rdPartyConnectionStatus(new ConnectionStatus(credentials.getDisplayName(),
                    credentials.getHost(), reason, ret));

        return ret;
    }

    @Subscribe
    void getUsersAndGroups(GetCloudUsersEvent ev) {
        LOG.info("Get users and groups event");

        final SettingsFile settings = SettingsFile.getInstance();
        final Optional<CloudCredentials> optcc = settings.getCloudCredentials();

        // Missing or non-Google credentials still get a reply: empty user and group sets with an
        // empty host, unless the monitor has been stopped.
        if (optcc.isEmpty() || !optcc.get().getType().equals(DeviceType.GOOGLE)) {
            LOG.warning("No credentials for google");

            if (!stop) {
                final Optional<IEndpointClient> opt = serverConnection.getClient();
                if (opt.isPresent())
                    opt.get().setCloudUsers(Collections.emptySet(),
                        Collections.emptySet(),
                        PlatformSubType.NONE,
                        "", true, true);
            }
            return;
        }

        final UserGroupGetter ugGetter = new UserGroupGetter();

        // If no directory service is available, both sets stay empty and the reply below still
        // sends them, with the stored host.
        final Optional<Directory> directoryServiceOpt = ugGetter.getDirectoryService();

        Set<CloudGroup> retGroup = new HashSet<>();
        Set<CloudUser> retUser = new HashSet<>();

        if (directoryServiceOpt.isPresent()) {

            try {
 
                final Directory directoryService = directoryServiceOpt.get();

                List<User> allUsers = ugGetter.getUsers(directoryService);

                // Because the results are sets, converted users or groups that are equal to one
                // already added are dropped.
                for (User u : allUsers) {
                    retUser.add(ugGetter.toCloudUser(u));
                }

                List<Group> allGroups = ugGetter.getGroups(directoryService);
    
                for (Group g : allGroups) {
                    retGroup.add(ugGetter.toCloudGroup(g));
                }
                
            } catch (IOException ex) {
                // An IOException from either query discards anything gathered so far and sends
                // empty sets with an empty host instead of a partial list.
                Logger.getLogger(GoogleMonitor.class.getName()).log(Level.SEVERE, null, ex);
    
                if (!stop) {
                    final Optional<IEndpointClient> opt = serverConnection.getClient();
                    if (opt.isPresent())
                        opt.get().setCloudUsers(Collections.emptySet(),
                        Collections.emptySet(),
                        PlatformSubType.NONE,
                        "", true, true);//failure needs to be communicated at least to ui
                }
                return;
            }
        }

        // Each reply is skipped after stop(), so a stopped monitor sends nothing back.
        if (!stop) {
            final Optional<IEndpointClient> opt = serverConnection.getClient();

            if (opt.isPresent())
               opt.get().setCloudUsers(retUser, retGroup, PlatformSubType.NONE, optcc.get().getHost(), true, true);
        }
    }

    @Subscribe
    public void alert(AlertEvent s) {
        // Alerts without a cloud config are ignored. With one, stored admin credentials are
        // required to send through Gmail, and a warning is logged when they are missing.
        if (s.getCloudConfig() != null) {

            Optional<ServiceAccountCredentials> opt = GoogleCredentialsFactory.getStoredCredentailsForAdmin();

            if (opt.isPresent() == false) {
                LOG.warning("Failed to get admin credentails to send email");
            } else {
                MailHelpers helper = new MailHelpers();
                Gmail gmail = ServiceFactory.getInstance().getGmailFromCredentials(opt.get());

                ServerUIDetails ui = s.getDetails();
                // The UI details' host is updated from the configured server URL before any email
                // is built, so every recipient receives the same details.
                ui.updateHostFromAgentView(SettingsFile.getInstance().getServerUrl());

                // Sends one email per configured user, each copied to the config's cc address and
                // carrying the alert's title and body.
                for (CloudUser user : s.getCloudConfig().getUsers()) {
                    helper.sendEmail(gmail,
                            ui,
                            user,
                            s.getCloudConfig().getCcEmail(),
                            s.getAlert().getTitle(),
                            s.getAlert().getBody());
                }
            }
        }
    }

    @Subscribe
    public void getLabels(GetGoogleDriveLabelsEvent ev) {
        LOG.info("Get Labels event");

        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();

        // Labels are listed for the stored credentials' host and sent together with that host. The
        // list is dropped if no client is connected, and without Google credentials no reply is
        // sent at all.
        if (opt.isPresent() && opt.get().getType().equals(DeviceType.GOOGLE)) {
            DriveLabelHelper labels = new DriveLabelHelper();

            final List<GoogleDriveLabel> ret = labels.listLabels(opt.get().getHost());

            final Optional<IEndpointClient> client = serverConnection.getClient();

            if (client.isPresent()) {
                client.get().sendGoogleLabels(ret, opt.get().getHost());
            }
        } else {
            LOG.warning("no google credentails in getLabels");
        }
    }
}
