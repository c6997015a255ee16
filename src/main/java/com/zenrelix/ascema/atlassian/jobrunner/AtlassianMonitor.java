/*
 * Bridges Atlassian products (Confluence, Jira, Bitbucket) to the endpoint server. setConnection
 * saves credentials to the shared SettingsFile. testConnection opens one REST client per enabled
 * product and reports every result in a single message. Subscribed event handlers read the stored
 * credentials, fetch spaces, projects, security levels, repositories, users and groups, or check a
 * page path, and forward the results through the client from IEndpointClientFac. A volatile stop
 * flag, set by stop(), silences every send helper and ends long user paging early.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRepoUserGroupCache;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecurityLevel;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecurityScheme;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecuritySchemeCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.CheckAtlassianPathEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetAtlassianSpacesEvent;
import com.zenrelix.ascema.core.events.GetBitbucketReposEvent;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetJiraProjectsEvent;
import com.zenrelix.ascema.core.events.GetJiraSecuritySchemesEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ICloudMonitor for the ATLASSIAN type; one instance serves all three products, chosen per call by
 * the sub-types in the stored credentials.
 */
public class AtlassianMonitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(AtlassianMonitor.class.getName());

    private final IEndpointClientFac serverConnection;
    /**
     * Volatile because stop() and the bus handlers can run on different threads, and the paging
     * loop in getUsersInGroup must see the change promptly.
     */
    private volatile boolean stop = false;
    private final boolean isTransient; // transient monitors are not registered on the event bus

    public AtlassianMonitor(IEndpointClientFac serverConnection, boolean isTransient) {
        this.serverConnection = serverConnection;
        this.isTransient = isTransient;
        if (!isTransient) {
            EventBus.eventBus.register(this);
        }
    }

    @Override
    public void stop() {
        LOG.info("stop atlassian monitor");
        // Mirrors the constructor: only registered instances are unregistered.
        if (!isTransient) {
            EventBus.eventBus.unregister(this);
        }
        // Set after unregistering, so a handler already in progress still stops at its next stop
        // check or send.
        stop = true;
    }

    @Override
    public MonitorType getType() {
        return MonitorType.ATLASSIAN;
    }

    @Override
    public boolean setConnection(CloudCredentials newCreds) {
        SettingsFile settings = SettingsFile.getInstance();

        boolean changedHost = false;
        boolean haveExistingCredentials = false;
        // Empty new credentials skip the save entirely; the cache step below can still run.
        if (!newCreds.areEmptyCredentails()) {
            LOG.log(Level.INFO, "Set atlassian credentials host is {0}", newCreds.getHost());
            Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
            if (existingOpt.isPresent()) {
                haveExistingCredentials = true;
                // A host change is detected only against credentials of the ATLASSIAN type,
                // because getCurrentAtlassianCredentials hides any other stored type.
                if (!newCreds.getHost().equals(existingOpt.get().getHost())) {
                    changedHost = true;
                }
            }

            String host = newCreds.getHost();
            String user = newCreds.getUser();
            String pwd = newCreds.getPwd();
            boolean cloud = newCreds.isIsCloud();
            Set<PlatformSubType> subs = newCreds.getSubTypes();

            // an empty password keeps the existing password
            if (pwd.isEmpty() && haveExistingCredentials) {
                pwd = existingOpt.get().getPwd();
            }

            // Same merge rule as the password: an empty sub-type set keeps the stored products, so
            // a client can resend credentials without listing them again.
            if (subs.isEmpty() && haveExistingCredentials) {
                subs = existingOpt.get().getSubTypes();
            }

            CloudCredentials credentials = CloudCredentials.createForAtlassian(host, user, pwd, subs, cloud);
            settings.setCloudCredentials(credentials);
        }

        // Runs on a host change or when nothing was stored before, including when the new
        // credentials were empty. It rereads settings, so it sees the credentials just saved and
        // clears only the caches of the products they enable.
        if (changedHost || !haveExistingCredentials) {
            // clear the caches
            Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
            if (existingOpt.isPresent()) {
                if (isConfluenceAgent(existingOpt.get())) {
                    UserGroupSpaceCache.clearCaches();
                }
                if (isJiraAgent(existingOpt.get())) {
                    JiraUserGroupSpaceCache.clearCaches();
                }
                if (isBitBucketAgent(existingOpt.get())) {
                    BitBucketRepoUserGroupCache.clearCaches();
                }
            }
        }

        return true;
    }

    @Override
    public boolean testConnection(CloudCredentials cc) {
        // Empty credentials mean "test what is stored"; with nothing stored the method returns
        // false and sends no status message.
        if (cc.areEmptyCredentails()) {
            Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
            if (!existingOpt.isPresent()) {
                LOG.warning("no credentials set, and empty credentials sent in test credentials");
                return false;
            } else {
                // use existing credentials
                cc = existingOpt.get();
            }
        }

        // If the credentials are incomplete, no connection is tried. Instead, one failed "No
        // credentials" status is built for every PlatformSubType value, whatever sub-types are
        // enabled.
        boolean ok = allCredentialsSet(cc);
        List<ConnectionStatus> connectionStatuses = new ArrayList<>();
        boolean oneOK = false;
        if (ok) {
            if (isConfluenceAgent(cc)) {
                ConnectionStatus status = testConfluenceConnection(cc);
                connectionStatuses.add(status);
                if (status.isStatus()) {
                    oneOK = true;
                }
            }
            if (isJiraAgent(cc)) {
                ConnectionStatus status = testJiraConnection(cc);
                connectionStatuses.add(status);
                if (status.isStatus()) {
                    oneOK = true;
                }
            }
            if (isBitBucketAgent(cc)) {
                ConnectionStatus status = testBitbucketConnection(cc);
                connectionStatuses.add(status);
                if (status.isStatus()) {
                    oneOK = true;
                }
            }
        } else {
            // For example, with the three sub-types used in this class, the server receives three
            // failed entries even if only Jira was enabled.
            for (PlatformSubType t : PlatformSubType.values()) {
                connectionStatuses.add(new ConnectionStatus(cc.getDisplayName(), cc.getHost(), t, "No credentials", false));
            }
        }

        // send all statuses in one event
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendMultiple3rdPartyConnectionStatus(connectionStatuses);
        }
        return oneOK;
    }

    /**
     * Opening the client is the whole test: success means the factory returned a client, which
     * try-with-resources then closes. On failure the message comes from the factory's last error,
     * not from the exception.
     */
    private ConnectionStatus testConfluenceConnection(CloudCredentials cc) {
        String reason = "";
        boolean ok = true;
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence(cc)) {
            System.err.println("Test confluence connection OK " + rest.getHost());
        } catch (NoAtlassianConnectionException ex) {
            LOG.info(ex.getMessage());
            reason = AtlassianRestFactory.getLasterror();
            ok = false;
        }

        return new ConnectionStatus(cc.getDisplayName(), cc.getHost(), PlatformSubType.CONFLUENCE, reason, ok);
    }

    /**
     * Same pattern as the Confluence test, tagged JIRA.
     */
    private ConnectionStatus testJiraConnection(CloudCredentials cc) {
        String reason = "";
        boolean ok = true;
        try (JiraRest rest = AtlassianRestFactory.getJira(cc)) {
            System.err.println("Test jira connection OK " + rest.getHost());
        } catch (NoAtlassianConnectionException ex) {
            LOG.info(ex.getMessage());
            reason = AtlassianRestFactory.getLasterror();
            ok = false;
        }

        return new ConnectionStatus(cc.getDisplayName(), cc.getHost(), PlatformSubType.JIRA, reason, ok);
    }

    /**
     * Same pattern as the Confluence test, tagged BITBUCKET.
     */
    private ConnectionStatus testBitbucketConnection(CloudCredentials cc) {
        String reason = "";
        boolean ok = true;
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket(cc)) {
            System.err.println("Test bitbucket connection OK " + rest.getHost());
        } catch (NoAtlassianConnectionException ex) {
            LOG.info(ex.getMessage());
            reason = AtlassianRestFactory.getLasterror();
            ok = false;
        }

        return new ConnectionStatus(cc.getDisplayName(), cc.getHost(), PlatformSubType.BITBUCKET, reason, ok);
    }

    @Subscribe
    void getRepositories(GetBitbucketReposEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending repositories - precache is set to false");
            return;
        }

        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getRepositories");
            return;
        }
        CloudCredentials cc = existingOpt.get();

        LOG.info("Get repositories");

        boolean ok = allCredentialsSet(cc);
        if (!ok) {
            sendRepos(Collections.emptySet(), ""); // blank status
            return;
        }

        // get all repositories
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
            Set<BitbucketRepo> ret = BitBucketRepoUserGroupCache.getAllRepositories(rest);
            sendRepos(ret, cc.getHost());
        } catch (NoAtlassianConnectionException ex) {
            sendRepos(Collections.emptySet(), ""); // blank status
            LOG.info(ex.getMessage());
        }
    }

    @Subscribe
    void getSecuritySchemes(GetJiraSecuritySchemesEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending security schemes - precache is set to false");
            return;
        }

        LOG.info("Get security schemes");

        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getSecuritySchemes");
            return;
        }

        boolean ok = allCredentialsSet(existingOpt.get());
        if (!ok) {
            // A null rest tells sendSecurityLevels to skip flattening, so an empty level set is
            // sent.
            sendSecurityLevels(new IssueSecuritySchemeCollection(), "", null); // blank status
            return;
        }

        // get all issue security schemes
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            Optional<IssueSecuritySchemeCollection> opt = Optional.empty();
            try {
                opt = rest.getIssueSecuritySchemes();
            } catch (FiveHundredException ex) {
                Logger.getLogger(AtlassianMonitor.class.getName()).log(Level.WARNING, null, ex);
            }
            if (opt.isPresent()) {
                // Only the live client's host is reported; every failure path reports an empty
                // host.
                sendSecurityLevels(opt.get(), rest.getHost(), rest);
            } else {
                LOG.info("failed to fetch security schemes");
                sendSecurityLevels(new IssueSecuritySchemeCollection(), "", rest); // blank status
            }

        } catch (NoAtlassianConnectionException ex) {
            sendSecurityLevels(new IssueSecuritySchemeCollection(), "", null); // blank status
            LOG.info(ex.getMessage());
        }
    }

    // get the projects that the user has access to
    @Subscribe
    void getProjects(GetJiraProjectsEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending projects - precache is set to false");
            return;
        }

        LOG.info("Get projects");

        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getProjects");
            return;
        }
        CloudCredentials cc = existingOpt.get();

        boolean ok = allCredentialsSet(cc);
        if (!ok) {
            sendProjects(Collections.emptySet(), ""); // blank status
            return;
        }

        // get all projects for the user 
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            // The project list comes from JiraUserGroupSpaceCache; the stored host is sent with
            // it.
            Set<JiraProject> projects = JiraUserGroupSpaceCache.getAllProjects(rest);
            sendProjects(projects, cc.getHost());
        } catch (NoAtlassianConnectionException ex) {
            sendProjects(Collections.emptySet(), ""); // blank status
            LOG.info(ex.getMessage());
        }
    }

    @Subscribe
    void getSpaces(GetAtlassianSpacesEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending spaces - precache is set to false");
            return;
        }

        LOG.info("get spaces");

        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getSpaces");
            return;
        }
        CloudCredentials cc = existingOpt.get();

        boolean ok = allCredentialsSet(cc);
        if (!ok) {
            sendSpaces(Collections.emptySet(), ""); // blank status
            return;
        }

        // get all spaces for the user
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {

            Set<AtlassianSpace> rootFolders = new HashSet<>();

            // An empty space list still reports the real host, unlike the failure paths, which
            // send a blank host; the server can use this to tell "no spaces" apart from "not
            // connected".
            List<Space> spaces = UserGroupSpaceCache.getSpaces(rest);
            if (spaces.isEmpty()) {
                sendSpaces(Collections.emptySet(), cc.getHost());
                return;
            }
            for (Space space : spaces) {
                // Each space is tagged with the stored host so it can be traced to its server.
                AtlassianSpace atlassianspace = new AtlassianSpace(space.getId(), space.getKey(), space.getName(), space.getType(), existingOpt.get().getHost());
                rootFolders.add(atlassianspace);
            }

            LOG.log(Level.INFO, "Found {0} spaces", rootFolders.size());
            sendSpaces(rootFolders, cc.getHost());

        } catch (NoAtlassianConnectionException ex) {
            sendSpaces(Collections.emptySet(), ""); // blank status
            LOG.info(ex.getMessage());
        }
    }

    @Subscribe()
    void checkPath(CheckAtlassianPathEvent ev) {
        if (ev.getPath().isBlank()) {
            sendPathStatus(false, "invalid path", ev.getPath());
            return;
        }

        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getPath");
            return;
        }

        boolean ok = allCredentialsSet(existingOpt.get());
        if (!ok) {
            sendPathStatus(false, "no credentials to connect to atlassian", ev.getPath());
            return;
        }

        // look up the page for the path
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            // A server error is logged and treated as a missing page, so it is reported as "Not
            // Found" rather than as a connection failure.
            Optional<BaseContent> opt = Optional.empty();
            try {
                opt = rest.getPageFromPath(ev.getPath());
            } catch (FiveHundredException ex) {
                Logger.getLogger(AtlassianMonitor.class.getName()).log(Level.WARNING, null, ex);
            }
            boolean pathExists = opt.isPresent();
            String reason = "";
            if (!pathExists) {
                reason = "Not Found";
            } 

            sendPathStatus(pathExists, reason, ev.getPath());
        } catch (NoAtlassianConnectionException ex) {
            // A connection failure reports the factory's last error as the reason.
            sendPathStatus(false, AtlassianRestFactory.getLasterror(), ev.getPath());
            LOG.info(ex.getMessage());
        }
    }
    
    @Subscribe
    void getUsersAndGroups(GetCloudUsersEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending users and groups - precache is set to false");
            return;
        }

        LOG.info("Get users and groups");

        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getUsersAndGroups");
            return;
        }
        boolean ok = allCredentialsSet(existingOpt.get());
        if (!ok) {
            // Incomplete credentials return without any message, so the server gets neither first
            // nor last here.
            return;
        }

        CloudCredentials cc = existingOpt.get();

        if (isConfluenceAgent(cc)) {
            // get all groups, then the users of each group
            try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {

                // This group name is treated specially: its members are fetched and sent before
                // those of any other group.
                String CONFLUENCE_USERS_GROUP = "confluence-users";
                Group confluenceUsersGroup = null;
                Set<CloudGroup> retGroup = new HashSet<>();
                List<Group> confCroups = UserGroupSpaceCache.getGroups(rest);
                for (Group g : confCroups) {
                    if (g.getName().equals(CONFLUENCE_USERS_GROUP)) {
                        confluenceUsersGroup = g;
                    }

                    // The group name is used both as identifier and as display name; the second
                    // field is left empty.
                    CloudGroup cg = new CloudGroup(g.getName(), "", g.getName(), existingOpt.get().getHost());
                    retGroup.add(cg);
                }
                LOG.log(Level.INFO, "Found {0} groups", retGroup.size());

                // send the groups
                sendUsersAndGroups(Collections.emptySet(), retGroup, existingOpt.get(), true, false);

                // process the users for the confluence-users group first, then all other groups after
                Set<User> allUsers = new HashSet<>();
                if (confluenceUsersGroup != null) {
                    Set<CloudUser> retUserSet = new HashSet<>();
                    getUsersInGroup(rest, confluenceUsersGroup, retUserSet, allUsers, cc);
                    // Anything left after getUsersInGroup's batches of 1000 is sent here, so a
                    // group with 2500 new users goes out as 1000, 1000, then 500.
                    if (!retUserSet.isEmpty()) {
                        LOG.log(Level.INFO, "Found last {0} users for group {1}", new Object[]{retUserSet.size(), CONFLUENCE_USERS_GROUP});
                        sendUsersAndGroups(retUserSet, Collections.emptySet(), cc, false, false);
                    }
                }

                // now process all other groups
                confCroups.stream().forEach((g) -> {
                    if (!g.getName().equals(CONFLUENCE_USERS_GROUP)) {
                        Set<CloudUser> retUserSet = new HashSet<>();
                        getUsersInGroup(rest, g, retUserSet, allUsers, cc);
                        if (!retUserSet.isEmpty()) {
                            LOG.log(Level.INFO, "Found last {0} users for group {1}", new Object[]{retUserSet.size(), g.getName()});
                            sendUsersAndGroups(retUserSet, Collections.emptySet(), cc, false, false);
                        }
                    }
                });
                LOG.info("done sending users");
                // The closing message has no data and last=true. It is not sent if the connection
                // fails, because the catch below only logs.
                sendUsersAndGroups(Collections.emptySet(), Collections.emptySet(), cc, false, true);
            } catch (NoAtlassianConnectionException ex) {
                LOG.info(ex.getMessage());
            }
        } else {
            // send blank
            sendUsersAndGroups(Collections.emptySet(), Collections.emptySet(), cc, true, true);
        }

    }
    
    /**
     * Pages through a group's members using hasNext/getMore. New users are added to retUserSet,
     * allUsers and the user cache. retUserSet is flushed to the server each time it reaches a
     * multiple of 1000, and whatever remains is left for the caller to send.
     */
    private void getUsersInGroup(ConfluenceRestBase rest, Group g, Set<CloudUser> retUserSet, Set<User> allUsers, CloudCredentials cc) {
        // get all the users in a group. update the cumulative, unique set of users. send periodically.
        if (stop) {
            return;
        }
        try {
            Optional<UserCollection> userOpt = rest.getUsersInGroup(g);
            while (userOpt.isPresent()) {
                for (User u: userOpt.get().getUsers()) {
                    if (stop) {
                        return;
                    }
                    // Users with no account type or with type "app" are skipped entirely and never
                    // reach allUsers.
                    if (u.getAccountType() != null && !"app".equals(u.getAccountType())) {
                        if (!allUsers.contains(u)) {
                            // The email is looked up only once per unique user; an absent result
                            // becomes an empty string.
                            Optional<String> emailOpt = UserGroupSpaceCache.getEmailFromUser(rest, u);
                            String email = "";
                            if (!emailOpt.isEmpty()) {
                                email = emailOpt.get();
                            }

                            CloudUser cu = new CloudUser(u.getDisplayName(), email, u.getAccountId(), cc.getHost());
                            UserGroupSpaceCache.addUserToCache(u);
                            retUserSet.add(cu);

                            allUsers.add(u);
                        }

                        // The check runs after each non-app user, even a duplicate, but clear()
                        // resets the size to zero, so no batch is sent twice. For example, the
                        // 1000th new user triggers a send, and the count restarts at 0.
                        if ((!retUserSet.isEmpty()) && (retUserSet.size() % 1000 == 0)) {
                            LOG.log(Level.INFO, "Found {0} users", retUserSet.size());
                            sendUsersAndGroups(retUserSet, Collections.emptySet(), cc, false, false);
                            retUserSet.clear();
                        }
                    }
                }
                if (userOpt.get().hasNext()) {
                    userOpt = rest.getMore(userOpt.get());
                } else {
                    userOpt = Optional.empty();
                }
            }
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(UserGroupSpaceCache.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Always tags the data as CONFLUENCE. first and last mark the start and end of a multi-message
     * transfer for the stored host.
     */
    private void sendUsersAndGroups(Set<CloudUser> users, Set<CloudGroup> groups, CloudCredentials credentials, boolean first, boolean last) {
        // Every send helper returns early once stopped and does nothing if no server client is
        // available.
        if (stop) {
            return;
        }

        Optional<IEndpointClient> opt = serverConnection.getClient();
        if (opt.isPresent()) {
            opt.get().setCloudUsers(users, groups, PlatformSubType.CONFLUENCE, credentials.getHost(), first, last);
        }
    }

    private void sendPathStatus(boolean ok, String reason, String path) {
        if (stop) {
            return;
        }

        LOG.log(Level.INFO, "Check Path {0} ok={1} {2}", new Object[]{path, ok, reason});
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendAtlassianPathStatus(ok, reason, path);
        }
    }

    private void sendProjects(Set<JiraProject> projects, String host) {
        if (stop) {
            return;
        }

        LOG.log(Level.INFO, "found {0} projects", projects.size());
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendJiraProjects(projects, host);
        }
    }

    /**
     * Levels from every scheme are merged into one set, each converted with the given hostname;
     * rest is used only as a flag and never called here.
     */
    private void sendSecurityLevels(IssueSecuritySchemeCollection col, String hostname, JiraRest rest) {
        if (stop) {
            return;
        }

        LOG.log(Level.INFO, "found {0} schemes", col.getSchemes().size());

        Set<JiraIssueSecurityLevel> ret = new HashSet<>();
        if (rest != null) {
            for (IssueSecurityScheme is : col.getSchemes()) {
                for (IssueSecurityLevel level : is.getLevels()) {
                    ret.add(level.toEndpointCommonFormat(hostname));
                }
            }
        }

        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendJiraSecurityLevels(ret, hostname);
        }
    }

    private void sendSpaces(Set<AtlassianSpace> spaces, String host) {
        if (stop) {
            return;
        }

        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendAtlassianSpaces(spaces, host);
        }
    }

    private void sendRepos(Set<BitbucketRepo> repos, String host) {
        if (stop) {
            return;
        }

        LOG.log(Level.INFO, "found {0} repos", repos.size());
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendAtlassianRepos(repos, host);
        }
    }

    /**
     * Requires non-empty user, password and host and the ATLASSIAN device type; sub-types are not
     * checked.
     */
    private boolean allCredentialsSet(CloudCredentials cc) {
        return !Strings.isNullOrEmpty(cc.getUser())
                && !Strings.isNullOrEmpty(cc.getPwd())
                && !Strings.isNullOrEmpty(cc.getHost())
                && cc.getType().equals(DeviceType.ATLASSIAN);
    }

    private boolean isConfluenceAgent(CloudCredentials cc) {
        return cc.getSubTypes().contains(PlatformSubType.CONFLUENCE);
    }

    private boolean isJiraAgent(CloudCredentials cc) {
        return cc.getSubTypes().contains(PlatformSubType.JIRA);
    }

    private boolean isBitBucketAgent(CloudCredentials cc) {
        return cc.getSubTypes().contains(PlatformSubType.BITBUCKET);
    }

    /**
     * Settings hold a single credentials object, so stored credentials of another device type
     * count as none for this monitor.
     */
    private Optional<CloudCredentials> getCurrentAtlassianCredentials() {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent() && (opt.get().getType().equals(DeviceType.ATLASSIAN))) {
            return opt;
        }
        return Optional.empty();
    }
}
