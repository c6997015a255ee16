/*
 * Discovers the users and groups to monitor and starts one UserGroupThread for each through the
 * callback. run first resolves either every user and group or only the configured ones, and starts
 * a thread for each id not already in allUsers or allGroups. If all users or all groups are
 * searched, it then polls delta queries once an hour. Each round starts threads for newly seen ids
 * and stops the thread of any known entry that comes back with a deletion time. With only specific
 * users and groups, run returns after the first pass, and stop ends the loop and stops every
 * thread in threadsByUG.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.rt.IWatcher;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserGroupWatcher implements IWatcher
{
    private static final Logger LOG
            = Logger.getLogger(UserGroupWatcher.class.getName());    
            
    private volatile boolean stop = false;
    private final RTSearchConfiguration searchConfig;
    private final RTO365Client client;
    private final IO365RTCallback callback;
    /**
     * Ids that have already been given a thread. These are lists, so each contains check is a
     * linear scan. An id is removed again when its deletion is seen, so an id that returns later
     * gets a new thread.
     */
    private final List<String> allUsers = new ArrayList<>();
    private final List<String> allGroups = new ArrayList<>();
    private final O365FileCache cache;
    private final O365SearchConfiguration config;
    /**
     * Threads keyed by UserOrGroup; deletion handling looks them up with a freshly built
     * UserOrGroup, so a match depends on that class's equality.
     */
    private final Map<UserOrGroup, IStoppable> threadsByUG = new HashMap<>();

    public UserGroupWatcher(RTSearchConfiguration conf, O365Client client, 
            IO365RTCallback cb,
            O365FileCache cache)
    {
        this.searchConfig = conf;
        this.client = new RTO365Client(client);
        this.callback = cb;
        this.cache = cache;
        config = searchConfig.getO365();        
    }
    
    @Override
    public void run()
    {
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();

        if (config.isSearchAllUsers())
        {
            LOG.fine("All users");
            users = client.getClient().getAllUsers();            
        }
        else
        {
            LOG.log(Level.INFO, "{0} users", config.getSpecificUsers().size());
            for (CloudUser u : config.getSpecificUsers())
            {
                // Configured users the client cannot resolve are skipped without logging.
                Optional<User> opt = client.getClient().getUserFromId(u.getId());
                if (opt.isPresent())
                    users.add(opt.get());                
            }
        }

        if (config.isSearchAllGroups())
        {
            LOG.fine("All Groups");
            groups = client.getClient().getAllGroups();
        }
        else
        {
            LOG.log(Level.INFO, "{0} groups", config.getSpecificGroups().size());
            for (CloudGroup g : config.getSpecificGroups())
            {
                Optional<Group> opt = client.getClient().getGroup(g);
                if (opt.isPresent())              
                    groups.add(opt.get());
                
            }
        }
            
        // The id lists keep a repeated id from starting a second thread, whether it repeats within
        // one result or across rounds.
        List<UserOrGroup> ugs = new ArrayList<>();
        for (User u : users)
        {
            if (!allUsers.contains(u.getId()))
            {
                ugs.add(new UserOrGroup(u));
                allUsers.add(u.getId());
            }
        }

        for (Group g : groups)
        {
            if (!allGroups.contains(g.getId()))
            {
                ugs.add(new UserOrGroup(g));
                allGroups.add(g.getId());
            }
        }

        for (UserOrGroup ug : ugs)
        {
            UserGroupThread thread = new UserGroupThread(ug, searchConfig,
                    client.getClient(), callback, cache);
            callback.addNewThread(thread);
            threadsByUG.put(ug, thread);
        }
        
        // Only the all-users and all-groups modes keep polling; the delta tokens are obtained
        // before the loop so that later calls return just the changes since then.
        if(config.isSearchAllGroups() || config.isSearchAllUsers())
        {        
            String gDelta = "";
            String uDelta = "";
            if(config.isSearchAllGroups())
                gDelta = client.initGroupDelta();
            if(config.isSearchAllUsers())
                uDelta = client.initUserDelta();

            // One extra thread watches every site when all groups are searched, because per-group
            // site watchers are not created in that mode; this thread is not recorded in
            // threadsByUG.
            if(config.isSearchSites() && config.isSearchAllGroups())
            {
                UserGroupThread thread = new UserGroupThread(searchConfig,
                    client.getClient(), callback, cache);
                callback.addNewThread(thread);
            }
            
            while (!stop)
            {
                // ugs is reused each round and holds only the entries found in that round.
                ugs.clear();
                if (config.isSearchAllGroups())
                {
                    RTO365Client.GroupDelta changes = client.getGroupDeltas(gDelta);
                    if (!changes.items().isEmpty())
                    {                        
                        // The delta token advances only when a round returns items; an empty round
                        // reuses the previous token.
                        gDelta = changes.deltaLink();
                        for (Group g : changes.items())
                        {
                            // check if added
                            if (!allGroups.contains(g.getId()))
                            {
                                ugs.add(new UserOrGroup(g));
                                allGroups.add(g.getId());
                                LOG.log(Level.INFO, "group added {0}", g.getDisplayName());
                            }
                            else if(g.getDeletedDateTime() != null)
                            {                               
                                LOG.log(Level.INFO, "group deleted {0}", g.getDisplayName());
                                allGroups.remove(g.getId());
                                // check if deleted
                                UserOrGroup ug = new UserOrGroup(g);
                                // An entry with no recorded thread is skipped here; only its id is
                                // dropped from allGroups.
                                IStoppable s = threadsByUG.get(ug);
                                if(s != null)
                                {
                                    s.stop(StopReason.CANCEL, "group deleted");
                                    threadsByUG.remove(ug);
                                }
                            }
                        }
                    }
                }

                if (config.isSearchAllUsers())
                {
                    // Only the user delta handles BadRequestException: the round restarts from a
                    // fresh token from initUserDelta and processes no user changes.
                    try 
                    {
                        RTO365Client.UserDelta changes = client.getUserDeltas(uDelta);
                        if (!changes.items().isEmpty())
                        {
                            uDelta = changes.deltaLink();
                            for (User u : changes.items())
                            {
                                // check if added
                                if (!allUsers.contains(u.getId()))
                                {
                                    ugs.add(new UserOrGroup(u));
                                    allUsers.add(u.getId());
                                    LOG.log(Level.INFO, "user added {0}", u.getDisplayName());
                                }
                                else if(u.getDeletedDateTime() != null){
                                    LOG.log(Level.INFO, "user deleted {0}", u.getDisplayName());                                
                                    // check if deleted
                                    allUsers.remove(u.getId());
                                    UserOrGroup ug = new UserOrGroup(u);
                                    // As with groups, a deleted user whose thread is not in
                                    // threadsByUG only has its id dropped from allUsers.
                                    IStoppable s = threadsByUG.get(ug);
                                    if(s != null)
                                    {
                                        s.stop(StopReason.CANCEL, "user deleted");
                                        threadsByUG.remove(ug);
                                    }
                                }
                            }
                        }
                    }
                    catch(RTO365Client.BadRequestException ex)
                    {
                        uDelta = client.initUserDelta();
                    }
                }

                // New threads from both deltas are started together, after every deletion in the
                // round has been handled.
                for (UserOrGroup ug : ugs)
                {
                    UserGroupThread thread = new UserGroupThread(ug, searchConfig,
                            client.getClient(), callback, cache);
                    callback.addNewThread(thread);
                    threadsByUG.put(ug, thread);
                }

                try
                {
                    // One round per hour (3,600,000 ms); a stop call is seen only after the sleep
                    // ends, and an interrupt is logged while the loop goes on.
                    Thread.sleep(3600000);
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(UserGroupWatcher.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        }
    }

    @Override
    public void stop(StopReason reason, String reasonString)
    {
        // Setting the flag keeps the loop from starting another round; the recorded threads are
        // then stopped directly, without waiting for the loop to notice.
        stop = true;
        for(IStoppable s : threadsByUG.values())
            s.stop(reason, reasonString);
    }    
}
