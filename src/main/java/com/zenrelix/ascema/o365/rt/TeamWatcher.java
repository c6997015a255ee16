/*
 * Keeps one RTTeamMonitorWorker per channel of a single team, keyed by channel id.
 * checkForNewTopLevel asks the client for the team's channels, creates and initialises a worker
 * for each id not yet tracked, and drops ids that are no longer listed. doSomeWork gives every
 * tracked worker one turn, and canDoWork is true once at least one channel is tracked.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.microsoft.graph.beta.models.Channel;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TeamWatcher implements IPerUserGroupWorker
{
    private static final Logger LOG
            = Logger.getLogger(TeamWatcher.class.getName());
    
    private final Team team;
    private final Group group;
    private final IO365RTCallback callback;
    private final O365Client client;
    
    /**
     * Filled and pruned only by checkForNewTopLevel, so before its first call canDoWork is false
     * and doSomeWork does nothing.
     */
    Map<String, RTTeamMonitorWorker> teamsThreads = new HashMap<>();
    
    public TeamWatcher(Team t, Group g, O365Client client, IO365RTCallback cb)
    {
        this.team = t;
        this.group = g;
        this.client = client;
        this.callback = cb;
    }
    

    @Override
    public void checkForNewTopLevel()
    {
        List<Channel> channels = client.getChannelsForTeam(team);
        
        List<String> ids = new ArrayList<>();
        for(Channel c : channels)
        {
            ids.add(c.getId());
            if(!teamsThreads.containsKey(c.getId()))
            {
                LOG.log(Level.INFO, "Found new channel for team {0}", team.getDisplayName());
                RTTeamMonitorWorker thread = new RTTeamMonitorWorker(client,
                        team, group, c, callback);
                // A channel's worker is initialised only when that channel is first seen; a
                // channel that is already known keeps its existing worker.
                thread.init();
                teamsThreads.put(c.getId(), thread);
            }
        }

        // Removals are collected first so the map is not changed while its key set is being
        // iterated.
        List<String> toRemove = new ArrayList<>();
        for (String running : teamsThreads.keySet())
        {
            if (!ids.contains(running))
            {
                LOG.log(Level.INFO, "channel deleted for {0}", team.getDisplayName());
                toRemove.add(running);
            }
        }

        for (String rem : toRemove)
        {
            teamsThreads.remove(rem);
        }
    }

    @Override
    public void doSomeWork()
    {
        for(RTTeamMonitorWorker worker : teamsThreads.values())
        {
            worker.doSomeWork();
        }
    }

    @Override
    public boolean canDoWork()
    {
        return !teamsThreads.isEmpty();
    }
    
}
