/*
 * Walks one Jira project for a search job. run first lets the shared WorkflowHelper search the
 * server's workflows, loads the project admin email and permissions once, then pages through the
 * project's issues with JQL and hands each to processIssue. Each issue becomes up to three kinds
 * of callback item: its own fields, each comment read again in full, and each attachment resolved
 * through JiraCache. All of them share the admin email and permission set held in fields. The stop
 * flag and searchState come from BaseIterator; stop is checked between pages, issues and items,
 * and the project is marked finished only when the loop ran to its end without stopping or
 * failing.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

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
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.MimeType;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;

/**
 * Iterates the issues of one project, page by page, handing the issue text, each comment and each
 * attachment to the callback as separate items; the server's workflows go through the
 * WorkflowHelper.
 */
public class JiraRootFolderIterator extends BaseIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(JiraRootFolderIterator.class.getName());

    /**
     * Date format used by Jira, e.g. 2020-01-31T10:15:30.000+0100.
     */
    private static final DateTimeFormatter JIRA_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Every item from this iterator, and every server-error report, is tagged with the Jira cloud
     * area.
     */
    private static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA);

    private final JiraRest rest;
    private final JiraCache cache;
    private final Project project;
    private final IJiraIterationCallback callback;
    private final AtlassianSearchConfiguration config;
    private final WorkflowHelper workflowHelper;

    /**
     * Filled in by run before any issue is processed; the issue, comment and attachment items all
     * carry it, and an unknown admin becomes an empty string.
     */
    private String projectAdminEmail = "";
    /**
     * The project's permission set, also loaded by run; it stays null until then, so the process
     * methods rely on run having set it.
     */
    private Set<FilePermission> permissions;

    public JiraRootFolderIterator(JiraRest rest, JiraCache cache, Project project, int sleepBetweenFilesMs, IJiraIterationCallback callback,
            AtlassianSearchConfiguration config, SearchFilterCommon searchCommon, SearchFolderState searchState, WorkflowHelper workflowHelper) {
        super(sleepBetweenFilesMs, searchCommon, searchState);
        this.rest = rest;
        this.cache = cache;
        this.project = project;
        this.callback = callback;
        this.config = config;
        this.workflowHelper = workflowHelper;
    }

    @Override
    public String getLoggingName() {
        return project.getKey();
    }

    /**
     * Plain text of a Jira html field (rendered description or comment); null gives "".
     */
    public static String parseHtmlFields(String html) {
        if (html == null || html.isEmpty()) {
            return "";
        }
        // Jsoup parses the fragment as a document and text() joins its text nodes, so tags drop
        // out and entities are decoded, e.g. <p>a &amp; b</p> gives a & b.
        return Jsoup.parse(html).text();
    }

    /**
     * Parses a Jira timestamp; empty when absent or unreadable.
     */
    public static Optional<Instant> parseJiraDate(String str) {
        if (str == null || str.isEmpty()) {
            return Optional.empty();
        }
        try {
            // The Z pattern letter takes offsets like +0100, so a value ending in +0100 is shifted
            // back one hour when turned into an Instant, e.g. 10:15:30.000+0100 becomes 09:15:30
            // UTC.
            return Optional.of(OffsetDateTime.parse(str, JIRA_DATE_FORMAT).toInstant());
        } catch (DateTimeParseException ex) {
            LOG.log(Level.WARNING, "Failed to parse date {0}", str);
            return Optional.empty();
        }
    }

    @Override
    public void run() {
        try {
            // When searchState is already complete, no request at all is made for this project.
            if (searchState.isComplete()) {
                LOG.log(Level.INFO, "Already processed, skipping project {0}", project.getKey());
                return;
            }
            Thread.currentThread().setName("Search Project " + project.getKey());

            // Workflows belong to no project; the helper lets only the first iterator that reaches
            // here fetch them, so for every other project this call returns at once.
            workflowHelper.processWorkflows();

            projectAdminEmail = JiraUserGroupSpaceCache.getAdminEmailForJiraProject(project, rest).orElse("");
            permissions = JiraUserGroupSpaceCache.getPermissionsForProject(project, rest);

            if (config.isSearchJiraIssues() || config.isSearchJiraComments() || config.isSearchJiraAttachments()) {
                String jql = "project = \"" + project.getKey() + "\" ORDER BY key ASC";
                // The first call passes empty to get page one. Each later call passes the previous
                // page, and searchIssues answers empty once that page had no next token; that ends
                // the loop, as does an empty page.
                Optional<IssueCollection> page = rest.searchIssues(jql, Optional.empty());
                while (page.isPresent() && !page.get().getIssues().isEmpty() && !stop) {
                    for (Issue issue : page.get().getIssues()) {
                        if (stop) {
                            break;
                        }
                        processIssue(issue);
                    }
                    page = rest.searchIssues(jql, page);
                }
            }

            // Only a run that ends without stop set marks the project finished; a stopped run
            // leaves the state as it was.
            if (!stop) {
                searchState.setFolderSearchFinished(true);
            }
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, "NoAtlassianConnectionException {0}", ex.getMessage());
            searchState.setFolderSearchFinished(false);
            callback.onNoCloudConnection(ex.getMessage());
        } catch (FiveHundredException ex) {
            searchState.setFolderSearchFinished(false);
            callback.onServerFiveHundred(project.getKey(), ex.getMessage(), AREA);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception in JiraRootFolderIterator.run {0}", e);
            searchState.setFolderSearchFinished(false);
        }
        LOG.log(Level.INFO, "Finished {0}", project.getKey());
    }

    /**
     * The issue's own text, then its comments, then its attachments, each only when its dates
     * pass the filter.
     */
    private void processIssue(Issue issue) throws NoAtlassianConnectionException {
        // A missing or unreadable date falls back to now, so the date filter treats the item as
        // just created and modified.
        Instant ftModify = parseJiraDate(issue.getUpdated()).orElse(Instant.now());
        Instant ftCreate = parseJiraDate(issue.getCreated()).orElse(Instant.now());
        String issuePath = project.getKey() + "/" + issue.getKey();
        String link = rest.getHost() + "/browse/" + issue.getKey();
        String creator = issue.getCreator().getDisplayName();
        String creatorEmail = issue.getCreator().getEmailOrUserName();
        // Size is the total character count of all the issue's strings; it stays 0 when the dates
        // fail, and that 0 is what searchState records.
        long size = 0;

        // The date filter gates the issue text and its comments only; attachments below are
        // checked against their own creation date.
        if (datesOK(ftModify, ftCreate)) {
            Map<String, List<String>> strings = issue.getAllStrings(config.isSearchJiraHistory());
            // Each value of each field counts, e.g. two values of 40 and 60 characters give size
            // 100.
            for (List<String> values : strings.values()) {
                for (String val : values) {
                    size += val.length();
                }
            }

            if (config.isSearchJiraIssues()) {
                JiraFileInfo info = new JiraFileInfo(creator, creator, new JiraConfirmInfo(issue), issuePath,
                        new FileDates(ftCreate, ftModify, null), size, issue.getKey(), MimeType.TEXT, permissions, projectAdminEmail, false);
                // One sub-part per field value, named by its field key and each linked to the
                // issue's browse page.
                List<FileInfoSubPart> parts = new ArrayList<>();
                for (Map.Entry<String, List<String>> entry : strings.entrySet()) {
                    for (String val : entry.getValue()) {
                        // only the description holds html
                        String text = entry.getKey().equals("description") ? parseHtmlFields(val) : val;
                        FileInfoSubPart fis = new FileInfoSubPart(info, entry.getKey(), text);
                        fis.setLink(link);
                        parts.add(fis);
                    }
                }
                info.setSubParts(parts);
                // A stop set while the parts were built drops this issue, its comments and its
                // attachments before the callback, and leaves the issue uncounted in searchState.
                if (stop) {
                    return;
                }
                callback.callback(issue, info, creatorEmail, AREA, false, rest);
            }

            if (config.isSearchJiraComments()) {
                // Comments get the issue's path and link, and the issue's size is passed along as
                // their size.
                processComments(issue, issuePath, link, size, creatorEmail);
            }
        }

        if (config.isSearchJiraAttachments()) {
            processAttachments(issue, issuePath);
        }

        // Counted once per issue, whatever number of comments and attachments it had.
        searchState.fileProcessed(size);
        if (sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(sleepBetweenFilesMs);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
    }

    private void processComments(Issue issue, String issuePath, String link, long size, String creatorEmail) throws NoAtlassianConnectionException {
        for (JiraComment c : issue.getComments()) {
            if (stop) {
                return;
            }
            Optional<JiraFullComment> opt;
            try {
                // Each comment is read again from its self link with the rendered body expanded; a
                // 500 on one comment is reported and the rest still go ahead.
                opt = rest.getFullComment(c);
            } catch (FiveHundredException ex) {
                callback.onServerFiveHundred(issuePath + " comment " + c.getId(), ex.getMessage(), AREA);
                continue;
            }
            // An absent comment, such as one the server answered not-found for, is skipped without
            // a report.
            if (opt.isEmpty()) {
                continue;
            }
            JiraFullComment comment = opt.get();
            Instant modified = parseJiraDate(comment.getUpdated()).orElse(Instant.now());
            Instant created = parseJiraDate(comment.getCreated()).orElse(Instant.now());
            if (!datesOK(modified, created)) {
                continue;
            }
            String author = comment.getAuthor().getDisplayName();
            // The comment path is the issue path plus " comment " and its id, e.g. ABC/ABC-7
            // comment 10010.
            JiraFileInfo info = new JiraFileInfo(author, author, new JiraConfirmInfo(c, issue), issuePath + " comment " + comment.getId(),
                    new FileDates(created, modified, null), size, issue.getKey(), MimeType.TEXT, permissions, projectAdminEmail, false);
            List<FileInfoSubPart> parts = new ArrayList<>();
            for (String s : comment.getAllStrings()) {
                // Every comment string goes through the html parser, unlike issue fields, where
                // only the description does.
                FileInfoSubPart fis = new FileInfoSubPart(info, "comment", parseHtmlFields(s));
                fis.setLink(link);
                parts.add(fis);
            }
            info.setSubParts(parts);
            callback.callback(issue, info, comment.getAuthor().getEmailOrUserName(), AREA, false, rest);
        }
    }

    private void processAttachments(Issue issue, String issuePath) throws NoAtlassianConnectionException {
        for (JiraAttachment attach : issue.getAttachments()) {
            if (stop) {
                return;
            }
            Instant created = parseJiraDate(attach.getCreated()).orElse(Instant.now());
            // The creation date fills both slots of the filter, as an attachment has no separate
            // update date here.
            if (!datesOK(created, created)) {
                continue;
            }
            String name = attach.getFilename();
            boolean onlyFileNames = false;
            // a file without a searched extension goes ahead only on a name pattern, and then
            // just its name is searched
            if (!extensionMatcher.matches(name)) {
                if (!filenamePatternMatcher.matches(name)) {
                    continue;
                }
                onlyFileNames = true;
            }
            try {
                // The cache downloads and parses only on a miss; the callback then gets the item
                // only if its detected type is one the matcher supports.
                Optional<JiraFileInfo> fi = cache.getFileInfo(attach, issuePath, issue, extensionMatcher, rest, project, projectAdminEmail, callback);
                if (!stop && fi.isPresent() && fi.get().supportedMimeType(extensionMatcher)) {
                    callback.callback(issue, fi.get(), attach.getAuthor().getEmailOrUserName(), AREA, onlyFileNames, rest);
                }
            } catch (FiveHundredException ex) {
                // A 500 on one attachment is reported under its path and the loop moves on to the
                // next.
                callback.onServerFiveHundred(issuePath + "/" + name, ex.getMessage(), AREA);
            }
        }
    }
}
