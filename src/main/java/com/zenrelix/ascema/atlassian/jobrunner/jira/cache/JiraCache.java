/*
 * Persistent cache of downloaded Jira attachments, built on CacheBase under the name jiracache.
 * getFileInfo is the single entry point. It builds the attachment's JiraFileInfo from the
 * attachment metadata on every call, then fills its sub-parts from a cached entry or, on a miss,
 * downloads the bytes, detects the type, parses supported types and stores the result. Entries are
 * keyed by host and attachment id.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Project;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches the parsed parts of Jira attachments, so an attachment (which Jira never changes) is
 * downloaded and parsed once.
 */
public class JiraCache extends CacheBase<JiraCache.CachedAttachment> {

    private static final Logger LOG = Logger.getLogger(JiraCache.class.getName());

    /**
     * What is kept per attachment: its type, size and parsed parts.
     */
    record CachedAttachment(MimeType mimeType, long size, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    public JiraCache() {
        super("jiracache", CachedAttachment.class);
    }

    /**
     * The file info of an attachment with its parsed parts, from the cache or else downloaded and
     * parsed. Parts are parsed only for a type the matcher supports. Empty when the attachment is
     * gone.
     *
     * @param issuePath "PROJECT/ISSUE-KEY"; the attachment's path is this plus its file name
     */
    public Optional<JiraFileInfo> getFileInfo(JiraAttachment attach, String issuePath, Issue issue, ExtensionMatcher extensionMatcher,
            JiraRest rest, Project project, String projectAdminEmail, IIterationErrorsCallback cb) throws FiveHundredException, NoAtlassianConnectionException {

        // The host is part of the key, so equal attachment ids on two sites never share an entry,
        // e.g. host#10001.
        String key = rest.getHost() + "#" + attach.getId();
        String link = rest.getHost() + "/browse/" + issue.getKey();
        String path = issuePath + "/" + attach.getFilename();
        Instant created = JiraRootFolderIterator.parseJiraDate(attach.getCreated()).orElse(Instant.now());
        FileDates dates = new FileDates(created, created, null);
        // Permissions are read on hits and misses alike, from the project, since they are not part
        // of the cached entry.
        Set<FilePermission> permissions = JiraUserGroupSpaceCache.getPermissionsForProject(project, rest);
        String author = attach.getAuthor().getDisplayName();
        JiraConfirmInfo confirm = new JiraConfirmInfo(attach, issue);

        Optional<CachedAttachment> cached = get(key);
        if (cached.isPresent()) {
            JiraFileInfo info = new JiraFileInfo(author, author, confirm, path, dates, cached.get().size(), attach.getFilename(),
                    cached.get().mimeType(), permissions, projectAdminEmail, true, attach.getContentUrl());
            // The info gets its own copy, so it and the cache never share one list object.
            info.setSubParts(new ArrayList<>(cached.get().parts()));
            return Optional.of(info);
        }

        byte[] bytes;
        try {
            bytes = rest.downloadFileContent(attach.getContentUrl());
        } catch (NotFoundException ex) {
            LOG.log(Level.INFO, "Attachment gone {0}", attach.getContentUrl());
            return Optional.empty();
        }
        MimeType mime = detect(bytes, attach.getFilename());
        JiraFileInfo info = new JiraFileInfo(author, author, confirm, path, dates, bytes.length, attach.getFilename(),
                mime, permissions, projectAdminEmail, true, attach.getContentUrl());

        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        // Unsupported types are not parsed but are still cached with no parts, so they are not
        // downloaded again.
        if (info.supportedMimeType(extensionMatcher)) {
            // The parser reports through PartsCallback, which is given the info, the issue's
            // browse link, the list to fill and the error callback.
            parser.get().parse(path, bytes, new PartsCallback(info, link, parts, cb));
        }
        // The info and the cache entry get separate lists holding the same parts.
        info.setSubParts(new ArrayList<>(parts));
        put(key, new CachedAttachment(mime, bytes.length, parts));
        // Committed after each new entry rather than at the end of a run.
        store.commit();
        return Optional.of(info);
    }
}
