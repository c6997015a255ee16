/*
 * Searches SharePoint sites. run first gathers root sites: either every top-level site or the root
 * site of each configured group. It submits one SharepointIterator for each root site and for each
 * sub site found recursively, then waits on all jobs and shuts the executor down. Each site gets
 * its own resume state from the shared TopLevel, keyed by site id, and all iterators share one
 * file cache.
 */
package com.zenrelix.ascema.o365.jobrunner.sharepoint;

import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.o365.jobrunner.BaseO365JobRunner;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Actionator;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.Site;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class SharepointSearchRunner extends BaseO365JobRunner implements IOneDriveIterationCallback, Runnable {

    private final static Logger LOG = Logger.getLogger(SharepointSearchRunner.class.getName());

    private final O365FileCache cache;

    private final List<Group> groups;
    private final TopLevel topLevel;

    public SharepointSearchRunner(WorkPackage wp, O365Client client, O365Actionator actionator, O365FileCache cache, List<Group> groups, TopLevel topLevel) {

        super(wp, client, actionator);

        this.cache = cache;

        this.groups = groups;
        this.topLevel = topLevel;

    }

    //collect the root sites, then search each one and its sub sites

    @Override
    public void run() {

        // The set orders and deduplicates sites by id, so two groups that share a root site cause
        // it to be searched only once.
        Set<Site> rootSites = new TreeSet<>((first, second)
                -> first.getId().compareTo(second.getId()));

        if (this.config.isSearchAllGroups()) {

            rootSites.addAll(this.client.getAllTopLevelSites());
        } else {

            for (Group g : this.groups) {

                Optional<Site> opt = this.client.getRootSiteForGroup(g);

                if (opt.isPresent()) {

                    rootSites.add(opt.get());

                }
            }
        }

        for (Site s : rootSites) {
            // Site walks are submitted while sub sites are still being listed on this thread, so
            // iterators can start before discovery ends.
            processSite(s, "Sharepoint");
        }

        // Waiting starts only after all sites were submitted; a failed job is logged and the rest
        // are still awaited.
        this.allJobs.forEach(job -> {

            try {
                job.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }

        });

        executor.shutdown();
        LOG.log(Level.INFO, "Finished sharepoint Search");

    }

    /**
     * Submits the site, then recurses into its sub sites. Each sub site's parent path adds this
     * site's display name: a root "HR" under "Sharepoint" gives its sub sites the parent
     * "Sharepoint/HR", and each iterator then appends its own site's name.
     */
    private void processSite(Site site, String parent) {

        SharepointIterator iter = new SharepointIterator(this.client, parent, site, cache, this.sleepBetweenFilesMs, this, this.searchCommon, this.topLevel.addOrGetRootFolder(site.getId()));
        this.allJobs.add(Pair.of(this.executor.submit(iter), iter));

        List<Site> subs = this.client.getSubSites(site);

        for (Site s : subs) {
            
            this.processSite(s, parent + "/" + site.getDisplayName());
        }

    }

}
