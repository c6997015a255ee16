/*
 * Keeps one RTDriveMonitorWorker per drive of a user or group in step with the drives the client
 * lists, and runs those workers. checkForNewTopLevel creates and initialises a worker for each
 * newly seen drive id and drops workers whose drive is no longer listed. doSomeWork calls every
 * worker in turn. The search configuration, file cache and callback are only passed through to the
 * workers.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.microsoft.graph.beta.models.Drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriveWatcher implements IPerUserGroupWorker
{

    private final static Logger LOG = Logger.getLogger(DriveWatcher.class.getName());

    private final RTSearchConfiguration searchConfig;
    private final O365Client client;
    private final O365FileCache cache;
    private final UserOrGroup userOrGroup;

    private final IO365RTCallback callback;

    /**
     * Keyed by drive id. An id is put here only after its worker's init has returned.
     */
    Map<String, RTDriveMonitorWorker> driveThreads = new HashMap<>();

    public DriveWatcher(O365Client client, UserOrGroup ug, RTSearchConfiguration searchConfig, O365FileCache cache, IO365RTCallback cb)
    {
        this.client = client;
        this.callback = cb;
        this.cache = cache;
        this.userOrGroup = ug;
        this.searchConfig = searchConfig;

    }

    @Override
    public void checkForNewTopLevel()
    {
        List<Drive> drives = client.getDrives(userOrGroup);
        // An empty listing returns before the deletion pass, so existing workers are kept rather
        // than all being removed.
        if (drives.isEmpty())
        {
            LOG.log(Level.INFO, "No drives for {0}", userOrGroup.getDisplayName());
            return;
        }

        List<String> ids = new ArrayList<>();

        for (Drive d : drives)
        {
            ids.add(d.getId());
            if (!driveThreads.containsKey(d.getId()))
            {

                LOG.log(Level.INFO, "Found new drive for {0}", userOrGroup.getDisplayName());
                RTDriveMonitorWorker thread = new RTDriveMonitorWorker(client, d, userOrGroup, this.searchConfig, cache, callback);
                // The worker is initialised before it is stored, so doSomeWork never reaches a
                // worker whose init has not run. If init throws, the drive is not stored.
                thread.init();
                driveThreads.put(d.getId(), thread);
                

            }
        }

        //now see if any have been deleted
        List<String> toRemove = new ArrayList<>();

        for (String running : driveThreads.keySet())
        {
            if (!ids.contains(running))
            {
                LOG.log(Level.INFO, "drive deleted for {0}", userOrGroup.getDisplayName());
                
                toRemove.add(running);
            }
        }

        // Applied after the scan so the key set is not modified while it is being iterated.
        for (String rem : toRemove)
        {
            driveThreads.remove(rem);
        }

    }

    @Override
    public void doSomeWork()
    {
        
        for (RTDriveMonitorWorker worker : this.driveThreads.values()) {
            // Unlike ChatWatcher, each worker is called without a canDoWork check.
            worker.doSomeWork();
        }
        
    }

    @Override
    public boolean canDoWork()
    {
        return !this.driveThreads.isEmpty();    
    }

}
