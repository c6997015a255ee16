/*
 * Keeps a tree of SharePoint site monitors in step with what the client reports, either for one
 * group's root site or for every top-level site. checkForNewTopLevel fetches the root sites and
 * creates and initialises an RTSiteMonitorWorker for each root not yet tracked. It then walks each
 * root's sub-sites through processSubSites to do the same at every level, and drops roots and
 * children that are no longer listed. doSomeWork gives each tracked worker one turn, and canDoWork
 * reports whether any root is tracked. The tree lives in rootSites and in the records' child
 * lists, which only these methods change.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteWatcher implements IPerUserGroupWorker
{
    private static final Logger LOG
            = Logger.getLogger(SiteWatcher.class.getName());
    
    /**
     * When null, the watcher covers every top-level site the client returns; when set, it covers
     * only that group's root site and its descendants.
     */
    private Group group = null;
    private final O365Client client;
    private final O365FileCache cache;
    private final RTSearchConfiguration config;
    private final IO365RTCallback callback;
 
    /**
     * Node in the tracked site tree: each node owns the worker for one site and a mutable list of
     * child nodes, which processSubSites adds to and prunes.
     */
    private record SharepointSite(String siteId, 
            RTSiteMonitorWorker thread, List<SharepointSite> subSites)
    {        
        boolean containsSubSite(String id)
        {
            for(SharepointSite s : subSites)
            {
                if(s.siteId.equals(id))
                    return true;
            }
            
            return false;
        }
        
        /**
         * Returns an empty placeholder when the id is absent, and that placeholder's child list is
         * immutable, so nothing may be added to it; processSubSites only calls this after
         * containsSubSite has returned true.
         */
        private SharepointSite getSubSite(String id)
        {
            for(SharepointSite s : subSites)
            {
                if(s.siteId.equals(id))
                    return s;
            }
            
            return new SharepointSite("", null, Collections.emptyList());
        }
        
        /**
         * Returns a fresh list of ids, so a caller may remove children while looping over the
         * result.
         */
        private Iterable<String> subSiteIds()
        {
            List<String> ret = new ArrayList<>();
            for(SharepointSite site : subSites)
                ret.add(site.siteId);
            
            return ret;
        }
        
        /**
         * Removes only the first child whose id matches and leaves any later duplicate in place.
         */
        private void removeSubSite(String rem)
        {
            ListIterator<SharepointSite> iter = subSites.listIterator();
            
            while(iter.hasNext())
            {
                SharepointSite s = iter.next();
                if(s.siteId.equals(rem))
                {
                    iter.remove();
                    return;
                }    
            }
        }
    }
    
    /**
     * Keyed by root site id; an entry stays until a later checkForNewTopLevel no longer sees that
     * id.
     */
    Map<String, SharepointSite> rootSites = new HashMap<>();
    
    public SiteWatcher(O365Client client, RTSearchConfiguration searchConfig, 
            O365FileCache cache, IO365RTCallback cb)
    {
        this.client = client;
        this.cache = cache;
        this.config = searchConfig;
        this.callback = cb;
    }

    public SiteWatcher(O365Client client, Group group, RTSearchConfiguration searchConfig,
            O365FileCache cache, IO365RTCallback cb)
    {
        this.client = client;
        this.cache = cache;
        this.config = searchConfig;
        this.callback = cb;
        this.group = group;
    }
    
    
    
    @Override
    public void checkForNewTopLevel()
    {
        List<Site> sites;
        if(group != null)
        {
            Optional<Site> opt = client.getRootSiteForGroup(group);
            // An empty lookup ends the pass early, so tracked roots are neither refreshed nor
            // pruned this time.
            if(opt.isEmpty())
            {
                LOG.log(Level.INFO, "no site for group {0}", group.getDisplayName());
                return;
            }            
            sites = Collections.singletonList(opt.get());
        }
        else
            sites = client.getAllTopLevelSites();

        List<String> rootSiteIds = new ArrayList<>();
        
        for (Site s : sites)
        {
            rootSiteIds.add(s.getId());
            SharepointSite top;
            
            if (!rootSites.containsKey(s.getId()))
            {
                RTSiteMonitorWorker thread = new RTSiteMonitorWorker(client, s, 
                        "Sharepoint", config, cache, callback);
                
                // Each worker is initialised once, when its site is first seen; a site that is
                // already known reuses its existing worker.
                thread.init();
                
                top = new SharepointSite(s.getId(), thread, new ArrayList<>());
                rootSites.put(s.getId(), top);
            }
            else
                top = rootSites.get(s.getId());
            
            processSubSites(top, s, "Sharepoint");            
        }
        
        // Ids to drop are gathered first because removing from rootSites while iterating its key
        // set would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        for (String running : rootSites.keySet())
        {
            if (!rootSiteIds.contains(running))
            {
                LOG.log(Level.INFO, "site deleted");
                toRemove.add(running);
            }
        }           

        for (String rem : toRemove)
        {
            rootSites.remove(rem);
        }
    }

    @Override
    public void doSomeWork()
    {   
        for(SharepointSite site : rootSites.values())
        {
            doWorkRecursive(site);
        }
    }
    
    /**
     * Depth-first: each parent's worker runs before the workers of its children.
     */
    private void doWorkRecursive(SharepointSite site)
    {
        site.thread.doSomeWork();
        for(SharepointSite sub : site.subSites)
        {
            doWorkRecursive(sub);
        }        
    }

    @Override
    public boolean canDoWork()
    {
        return !rootSites.isEmpty();
    }

    /**
     * Reconciles one node's children with the client's current list, then recurses into each
     * child. The label given to each new worker is the path of ancestor names: children of a root
     * named Intranet get Sharepoint/Intranet, and children of its sub-site HR get
     * Sharepoint/Intranet/HR.
     */
    private void processSubSites(SharepointSite top, Site site, String parent)
    {
        List<Site> subs = client.getSubSites(site);
        List<String> ids = new ArrayList<>();

        for (Site s : subs)
        {
            ids.add(s.getId());
            SharepointSite subSharepoint;
            if (!top.containsSubSite(s.getId()))
            {
                RTSiteMonitorWorker thread = new RTSiteMonitorWorker(client, s,
                        parent +"/" +site.getDisplayName(), config, cache, callback);
                thread.init();
                subSharepoint = new SharepointSite(s.getId(), thread, new ArrayList<>());
                top.subSites.add(subSharepoint);
            }
            else
                subSharepoint = top.getSubSite(s.getId());
            
            // Every child is recursed into, so a new child's own sub-sites are found too.
            processSubSites(subSharepoint, s, parent +"/" +site.getDisplayName());
        }

        // A child missing from the current listing is pruned together with its whole subtree of
        // nodes.
        List<String> toRemove = new ArrayList<>();
        for (String running : top.subSiteIds())
        {
            if (!ids.contains(running))
            {
                LOG.log(Level.INFO, "sub site deleted");
                toRemove.add(running);
            }
        }

        for (String rem : toRemove)
        {
            top.removeSubSite(rem);
        }
    }
}
