/*
 * Polls Jira for issues modified in the last minute and passes each qualifying issue body, comment
 * and attachment to the monitor callback as a JiraFileInfo. run owns the loop and one REST
 * connection, sleeping 15 seconds between polls and handing each returned issue to processContent.
 * processContent builds the infos and asks shouldProcess about each item id. shouldProcess and
 * handleActionChangingEvent share recentlyProcessed, a one-minute expiring map that suppresses
 * repeats across overlapping polls and ignores items another action is changing. Setting the stop
 * flag ends the loop and skips pending callbacks.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraComment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraFullComment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Project;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.FilenamePatternMatcher;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;

/**
 * Polls Jira for issues that have changed. 
 */
public class RTJiraMonitorThread implements IRTMonitorThread {
    private static final Logger LOG = Logger.getLogger(RTJiraMonitorThread.class.getName());
    
    /**
     * stop writes this and the poll loop and processContent read it; volatile makes the write
     * visible to them without locking.
     */
    private volatile boolean stop = false;
    /**
     * Maps an item id to an instant: either a change time already handled or, from
     * handleActionChangingEvent, a time until which changes are ignored. PassiveExpiringMap drops
     * each entry one minute after it was put, which matches the one-minute poll window. The
     * synchronized wrapper guards it against concurrent use by the event handler and the poll
     * loop.
     */
    private final Map<String, Instant> recentlyProcessed;
    private final AtlassianSearchConfiguration config;
    private final ExtensionMatcher extensionMatcher;
    /**
     * Attachments whose extension fails extensionMatcher are still taken, as names only, when this
     * pattern matcher accepts their filename.
     */
    private final FilenamePatternMatcher filenamePatternMatcher;
    private final JiraCache  cache;
    private final IRTMonitorCallback callback;
    
    public RTJiraMonitorThread(RTSearchConfiguration config, JiraCache cache, IRTMonitorCallback cb) {
        this.config = config.getAtlassian();
        this.cache = cache;
        this.callback = cb;
        this.recentlyProcessed = Collections.synchronizedMap(new PassiveExpiringMap<>(1, TimeUnit.MINUTES));
        this.extensionMatcher = new ExtensionMatcher(config.getCommon().isAllFileExtensions(), config.getCommon().getExtensions());
        this.filenamePatternMatcher = new FilenamePatternMatcher(config.getCommon().getPatterns());
    }
    
    
    @Override
    public void stop(StopReason reason, String reasonString) {
        // The reason arguments are not used. The loop sees the flag only at its next check, so a
        // running 15-second sleep finishes first.
        stop = true;
    }
    
    /**
     * ignore events on the changed Jira item for a short time. 
     * @param ev action changing event
     */
    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        final String actionStartDelay = "ignore events on {0} until {1}";
        // Events for any other area are ignored.
        if (ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA))) {
            // Example: an event at time t stores t+30s. shouldProcess then rejects a change on
            // that id modified at t+10s, because t+30s is not before it. It then replaces the
            // stored value with t+10s.
            Instant until = Instant.now().plus(30, ChronoUnit.SECONDS);
            LOG.log(Level.INFO, actionStartDelay, new Object[]{ev.getItemId(), until});
            recentlyProcessed.put(ev.getItemId(), until);
        }
    }
    
    
    @Override
    public void run() {
        LOG.info("Start Jira monitor thread");
        
        // Registering lets the @Subscribe method receive events while the loop runs. The
        // unregister call after the loop undoes it.
        EventBus.eventBus.register(this);
        
        // try-with-resources closes the connection on every exit. A NoAtlassianConnectionException
        // from opening it or from a poll is logged and ends the thread.
        try(JiraRest rest = AtlassianRestFactory.getJira()) {
            while (!stop) {
                // Each poll asks for one minute of changes but runs every 15 seconds, so an issue
                // usually comes back in several consecutive polls. shouldProcess filters out these
                // repeats.
                Optional<IssueCollection> opt = rest.getIssuesModifiedInLastMinute();
                while(opt.isPresent() && !stop) {
                    IssueCollection issues = opt.get();
                    
                    for(Issue issue : issues.getIssues()) {
                        processContent(issue, rest);
                    }
                
                    // Clearing opt makes the inner loop handle each poll's collection exactly
                    // once.
                    opt = Optional.empty();
                }
                
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the loop keeps polling until stop is set.
                    Logger.getLogger(RTJiraMonitorThread.class.getName()).log(Level.INFO, ex.getMessage());
                }
                
            }
        } catch (NoAtlassianConnectionException ex) {
            Logger.getLogger(RTJiraMonitorThread.class.getName()).log(Level.WARNING, null, ex);
        } catch (Throwable t) {
            // Any other throwable also ends the loop. It is logged as a warning instead of
            // propagating, so the unregister below still runs.
            LOG.log(Level.WARNING, "Exit with throwable {0}", t);
        }
        
        EventBus.eventBus.unregister(this);
        LOG.info("exit Jira monitor thread");
    }
    
    
    /**
     * process an issue that was modified.
     * @param issue issue to process
     * @param rest rest connection
     */
    private void processContent(Issue issue, JiraRest rest)  {
        final Project project = issue.getProject();
        String projectAdminEmail = "";
        // When the project has no admin email, the empty string is passed on.
        Optional<String> emailOpt = JiraUserGroupSpaceCache.getAdminEmailForJiraProject(project, rest);
        if (emailOpt.isPresent()) {
            projectAdminEmail = emailOpt.get();
        }
        // A missing or unparseable date becomes the current time; see parseInstantOrNow.
        Instant ftModify = parseInstantOrNow(issue.getUpdated());
        Instant ftCreate = parseInstantOrNow(issue.getCreated());
        
        //
        // compute size
        //
        final Map<String, List<String>> strings = issue.getAllStrings(false);
        // Size is the total character count over every value of every field. For example, values
        // of 5 and 12 characters give 17. The comment infos below reuse this issue total.
        long size = 0;
        for (String key: strings.keySet()) {
            for (String val : strings.get(key)) {
                size += val.length();
            }
        }
                
        // 
        // create link
        // 
        String link = rest.getHost() + "/browse/"  + issue.getKey();
        Set<FilePermission> permissions = JiraUserGroupSpaceCache.getPermissionsForProject(project, rest);
        
        //
        // process issue 
        //
        if(config.isSearchJiraIssues() && shouldProcess(ftModify, issue.getId())) {        
            // shouldProcess is reached only when issue search is enabled, so otherwise the issue
            // id is never recorded. The info's path is project key, slash, issue key.
            FileDates issueFiledates = new FileDates(ftCreate, ftModify, null);
            JiraFileInfo info = new JiraFileInfo(
                    issue.getCreator().getDisplayName(), 
                    issue.getCreator().getDisplayName(),
                    new JiraConfirmInfo(issue), 
                    project.getKey() + "/" + issue.getKey(), 
                    issueFiledates, 
                    size, 
                    issue.getKey(), 
                    MimeType.TEXT,
                    permissions, 
                    projectAdminEmail, 
                    false);
            
            Set<FileInfoSubPart> subParts = new HashSet<>();
            for (Map.Entry<String, List<String>> entry : strings.entrySet()) {
                for (String val : entry.getValue()) {
                    // Each value becomes its own sub-part, labelled with its field name. Only
                    // description values go through parseHtmlFields; the others are used as they
                    // are. All sub-parts link to the host's /browse/ page for the issue key.
                    if (entry.getKey().equals("description")) {
                        String parsedVal = JiraRootFolderIterator.parseHtmlFields(val);
                        FileInfoSubPart fis = new FileInfoSubPart(
                            info, 
                            entry.getKey(), 
                            parsedVal);
                        fis.setLink(link);
                        subParts.add(fis);
                    } else {
                        FileInfoSubPart fis = new FileInfoSubPart(
                            info, 
                            entry.getKey(), 
                            val);
                        fis.setLink(link);
                        subParts.add(fis);
                    }                    
                }
            }
            info.setSubParts(subParts);
            // Returning here also skips the issue's comments and attachments.
            if (stop)
                return;
            
            callback.callback(issue, info, issue.getCreator().getEmailOrUserName(), false, rest);
        }
        
        //
        // process comments
        //
        if(config.isSearchJiraComments()) {
            // Each comment is decided on its own, keyed by its id and the full comment's update
            // time.
            for (JiraComment c: issue.getComments()) {
                try {
                    Optional<JiraFullComment> commentOpt = Optional.empty();
                    try {
                        // On a 500 response the warning is logged, commentOpt stays empty and the
                        // comment is skipped.
                        commentOpt = rest.getFullComment(c);
                    } catch (FiveHundredException ex) {
                        Logger.getLogger(RTJiraMonitorThread.class.getName()).log(Level.WARNING, null, ex);
                    }
                    if (commentOpt.isEmpty())
                        continue;
                    JiraFullComment comment = commentOpt.get();

                    Instant commentModify = parseInstantOrNow(comment.getUpdated());
                    Instant commentCreated = parseInstantOrNow(comment.getCreated());
                    if (shouldProcess(commentModify, c.getId())) {  
                        FileDates commentFiledates = new FileDates(commentCreated, commentModify, null);
                        // The path adds " comment " and the comment id to the issue path. The
                        // author's display name fills both name arguments.
                        JiraFileInfo info = new JiraFileInfo(
                                comment.getAuthor().getDisplayName(), 
                                comment.getAuthor().getDisplayName(),
                                new JiraConfirmInfo(c, issue), 
                                project.getKey() + "/" + issue.getKey() + " comment " + comment.getId(), 
                                commentFiledates, 
                                size, 
                                issue.getKey(), 
                                MimeType.TEXT,
                                permissions, 
                                projectAdminEmail, 
                                false);

                        Set<FileInfoSubPart> subParts = new HashSet<>();
                        List<String> allStrings = comment.getAllStrings();
                        for (String s : allStrings) {
                            // Every string of the comment is converted from HTML and labelled
                            // "comment".
                            String plainText = JiraRootFolderIterator.parseHtmlFields(s);
                            FileInfoSubPart fis = new FileInfoSubPart(
                                info,
                                "comment",
                                plainText);
                            fis.setLink(link);
                            subParts.add(fis);
                        }
                        info.setSubParts(subParts);
                        // Once stop is set, the method returns, skipping the remaining comments
                        // and all attachments.
                        if (!stop) {
                            callback.callback(issue, info, comment.getAuthor().getEmailOrUserName(), false, rest);
                        }
                        else
                            return;

                    }                
                } 
                catch (NoAtlassianConnectionException ex) {
                    Logger.getLogger(RTJiraMonitorThread.class.getName()).log(Level.WARNING, null, ex);
                    // A lost connection is reported for this comment only, and the loop moves on
                    // to the next comment.
                    callback.onNoCloudConnection(ex.getLocalizedMessage());
                }                
            }
        }
        
        // 
        // process attachments
        // 
        if (config.isSearchJiraAttachments()) {
            for (JiraAttachment attach : issue.getAttachments()) {
                // Attachments are judged by creation time only, so an attachment is handled only
                // within a minute of being added.
                Instant attachtCreated = parseInstantOrNow(attach.getCreated());
                // shouldProcess records the id before the name filters run, so filtered-out
                // attachments are stored too.
                if (shouldProcess(attachtCreated, attach.getId())) { 
                    String name = attach.getFilename();
                    boolean onlyFileNames = false;
                    // A matching extension sends full content with onlyFileNames false. If the
                    // extension fails but the name pattern matches, onlyFileNames becomes true. If
                    // neither matches, the attachment is skipped.
                    if (!extensionMatcher.matches(name)) {
                        if (!filenamePatternMatcher.matches(name)) {
                            continue;
                        }
                        onlyFileNames = true;
                    }

                    try {
                        Optional<JiraFileInfo> fi = cache.getFileInfo(attach, project.getKey() + "/" + issue.getKey(), 
                                issue, 
                                extensionMatcher, rest, project, projectAdminEmail, callback);
                        // The callback runs only when stop is unset, the cache returned an info,
                        // and its mime type is supported.
                        if (!stop && fi.isPresent() && fi.get().supportedMimeType(extensionMatcher)) {
                            callback.callback(issue, fi.get(), attach.getAuthor().getEmailOrUserName(), onlyFileNames, rest);
                        }
                    } catch (FiveHundredException ex) {
                        // A 500 is reported as an unprocessable file with the attachment's content
                        // URL. A lost connection is reported and the loop continues.
                        callback.onUnprocessable(new UnprocessableFileException(attach.getFilename(), ex), attach.getContentUrl());
                    } catch (NoAtlassianConnectionException ex) {
                        callback.onNoCloudConnection(ex.getLocalizedMessage());
                    }
                }
            }
        }
    }
    
    
    /**
     * Date format used by Jira.
     */
    private static final DateTimeFormatter JIRA_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    
    
    
    /**
     * parse Instant
     * @param str date string
     * @return instant, or now.
     */
    static Instant parseInstantOrNow(String str) {
        // A null or empty string skips parsing and falls through to now.
        if (str != null && !str.isEmpty()) {
            try {
                // The Z in the pattern expects an offset without a colon, such as +0000. A string
                // ending in +00:00 fails here and yields now.
                OffsetDateTime odt = OffsetDateTime.parse(str, JIRA_DATE_FORMAT);
                return odt.toInstant();
            } catch (DateTimeParseException ex) {
                LOG.log(Level.WARNING, "Failed to parse date {0} {1}", new Object[]{str, ex.getMessage()});
            }
        }
        
        // now makes the item look just changed to shouldProcess. Because now keeps advancing, such
        // an item looks newer than its stored entry at every poll.
        return Instant.now();
    }
    
    
    /**
     * only process items changed within the last minute and not yet processed for that change.
     * @param newLastModified last modified
     * @param itemId item id
     * @return true when processed.
     */
    boolean shouldProcess(Instant newLastModified, String itemId) {
        boolean ret = true;
        
        // Example: for a change at t checked at t+61s, t+60s is before now, so the result is
        // false. If checked at t+30s, the stored entry decides.
        if (newLastModified.plus(1, ChronoUnit.MINUTES).isBefore(Instant.now())) {
            ret = false;
        }
        else if (recentlyProcessed.containsKey(itemId)) {
            // The stored instant must be strictly earlier. Seeing the same modification time again
            // gives an equal instant, so the item is not processed twice.
            ret = recentlyProcessed.get(itemId).isBefore(newLastModified);
        }        
        
        // The time is stored in every case, including rejected items. This replaces any
        // ignore-until value from handleActionChangingEvent and restarts the entry's one-minute
        // expiry.
        recentlyProcessed.put(itemId, newLastModified);      
        return ret;
    }
}
