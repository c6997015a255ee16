/*
 * Starts one TeamIterator per channel of each group that has a team, runs them on the shared
 * executor, and waits for all of them before shutting the executor down. The runner is also the
 * iteration callback every iterator reports to, and stopJob forwards a stop to every started
 * iterator.
 */
package com.zenrelix.ascema.o365.jobrunner.teams;

import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.o365.jobrunner.BaseO365JobRunner;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.microsoft.graph.beta.models.Channel;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.Team;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class TeamsSearchRunner extends BaseO365JobRunner implements IOneDriveIterationCallback, Runnable {

    private static final Logger LOG = Logger.getLogger(TeamsSearchRunner.class.getName());
    private final List<Group> groups;
    private final TopLevel topLevel;

    public TeamsSearchRunner(
            WorkPackage wp,
            O365Client client,
            List<Group> groups,
            TopLevel tl
    ) {
        super(wp, client, null);
        this.topLevel = tl;
        this.groups = groups;
    }

    @Override
    public void run() {
        for (Group group : groups) {
            // Groups without a team are skipped silently.
            Optional<Team> teamOpt = this.client.getTeamByGroupId(group.getId());
            if (teamOpt.isPresent()) {
                Team t = teamOpt.get();
                List<Channel> channels = this.client.getChannelsForTeam(t);
                for (Channel channel : channels) {
                    // Each channel's resumable state is keyed by group id and channel id joined
                    // with an underscore, e.g. g1_c7, so a later run finds the same state entry.
                    TeamIterator iter = new TeamIterator(this.client, t, group, channel, this.sleepBetweenFilesMs, this, this.searchCommon, topLevel.addOrGetRootFolder(group.getId() + "_" + channel.getId()));
                    this.allJobs.add(Pair.of(this.executor.submit(iter), iter));
                }
            }
        }

        // Futures are awaited in submission order; a failure or interrupt is logged and the wait
        // moves on to the next job instead of ending the run.
        this.allJobs.forEach((f) -> {
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        });

        executor.shutdown();
        LOG.log(Level.INFO, "Finished onedrive Search");
    }

    @Override
    public void stopJob(StopReason pausing, String s) {
        LOG.log(Level.INFO, "stop job {0}", this.job);
        // Iterators are told to stop before the executor is shut down, so running ones can leave
        // their loops; queued ones are cancelled, then termination is awaited for up to ten
        // seconds.
        for (Pair<Future<?>, IStoppable> f : this.allJobs) {
            f.getRight().stop(pausing, s);
        }
        shutdownNowAndCancelQueued(this.executor);
        try {
            this.executor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            LOG.log(Level.WARNING, ex.getLocalizedMessage());
        }
    }

}
