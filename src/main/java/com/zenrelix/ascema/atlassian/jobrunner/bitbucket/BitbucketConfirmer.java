/*
 * Re-checks a previously reported Bitbucket result by fetching its current text and passing it to
 * the confirm callback. confirm chooses the source from the command's sub-path: commit message,
 * commit comment, a metadata field named by NamedObjectType or BitbucketMetaFields, or else the
 * file at the confirm path. Missing or empty data maps to ALL_OK_RESULTS_NOT_CHANGED, and errors
 * map to ALL_FAILED_RESULTS_NOT_CHANGED.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.FileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.metadata.Metadata;

public class BitbucketConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(BitbucketConfirmer.class.getName());
    private boolean OK = true;
    private String confirmPath;
    private final ConfirmCommand command;
    private final IConfirmCallback callback;

    public BitbucketConfirmer(ConfirmCommand command, IConfirmCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    public ConfirmResultType confirm() {
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
            // A null sub-path throws NullPointerException here. The catch below turns it into
            // ALL_FAILED_RESULTS_NOT_CHANGED.
            if (command.getSubPath().equals("commit message")) {
                String commitMessage = rest.getCommitMessageFromUrl(command.getConfirmPath());
                return processConfirmResult(command.getFilePath(), commitMessage);
            } else if (command.getSubPath().equals("commit comment")) {
                String comment = rest.getCommentFromUrl(command.getConfirmPath());
                return processConfirmResult(command.getFilePath(), comment);
            } else if (isSubPathAMetaField(command.getSubPath())) {
                String data = getMetaFieldData(command.getConfirmPath(), command.getSubPath(), rest);
                if (!data.isEmpty()) {
                    return processConfirmResult(command.getFilePath(), data);
                } else {
                    return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
                }
            }
            return processFile(rest);
        } catch (Exception ex) {
            LOG.info(ex.getMessage());
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
    }

    private ConfirmResultType processFile(BitBucketRest rest) {
        try {
            confirmPath = command.getConfirmPath();
            // Backslashes become forward slashes before the lookup, e.g. a\b\c.txt becomes
            // a/b/c.txt.
            confirmPath = confirmPath.replace("\\", "/");
            final Optional<FileInfo> optFileinfo;
            try {
                optFileinfo = rest.getFileforConfirm(confirmPath);
            } catch (NotFoundException ex) {
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
            if (optFileinfo.isPresent()) {
                return runConfirm(command.getFilePath(), optFileinfo.get().getContent(), callback, command);
            } else {
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            LOG.info(ex.getMessage());
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
    }

    private ConfirmResultType processConfirmResult(String filePath, String text) {
        // Null or empty text skips the callback and reports ALL_OK_RESULTS_NOT_CHANGED.
        if (text != null && !text.isEmpty()) {
            boolean ok = true;
            ParseResult res = new ParseResult(text, new Metadata());
            // The OK field keeps the last callback answer. False maps to SOME_FAILED, and true
            // maps to ALL_OK.
            OK = callback.confirm(filePath, res);
            if (OK == false) {
                ok = false;
            }
            if (ok) {
                return ConfirmResultType.ALL_OK;
            }
            return ConfirmResultType.SOME_FAILED;
        } else {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
    }

    private boolean isSubPathAMetaField(String fieldName) {
        // NamedObjectType display names are checked first, then BitbucketMetaFields display names.
        // A sub-path matching either set is treated as a metadata field.
        List<String> enumNameList = Stream.of(NamedObjectType.values()).map(NamedObjectType::getDisplayName).collect(Collectors.toList());

        if (enumNameList.stream().anyMatch((v) -> (v.equals(fieldName)))) {
            return true;
        }
        enumNameList = Stream.of(BitbucketMetaFields.values()).map(BitbucketMetaFields::getDisplayName).collect(Collectors.toList());
        return enumNameList.stream().anyMatch((v) -> (v.equals(fieldName)));
    }

    /**
     * Maps a field display name to the JSON property read from restUrl. Names, tags and branches
     * use name on cloud and displayId on-premise. When no mapping applies, it returns an empty
     * string, which confirm reports as unchanged.
     */
    private String getMetaFieldData(String restUrl, String fieldName, BitBucketRest rest) throws NoAtlassianConnectionException, FiveHundredException {
        String jsonFieldName = "";
        if (NamedObjectType.REPO.getDisplayName().equals(fieldName)) {
            jsonFieldName = "name";
        } else if (BitbucketMetaFields.REPOSITORY_DESCRIPTION.getDisplayName().equals(fieldName)) {
            jsonFieldName = "description";
        } else if (NamedObjectType.PULL_REQUEST.getDisplayName().equals(fieldName)) {
            jsonFieldName = "id";
        } else if (BitbucketMetaFields.PULLREQUEST_DESCRIPTION.getDisplayName().equals(fieldName)) {
            jsonFieldName = "description";
        } else if (BitbucketMetaFields.PULLREQUEST_TITLE.getDisplayName().equals(fieldName)) {
            jsonFieldName = "title";
        } else if (NamedObjectType.PROJECT.getDisplayName().equals(fieldName)) {
            jsonFieldName = "name";
        } else if (BitbucketMetaFields.PROJECT_DESCRIPTION.getDisplayName().equals(fieldName)) {
            jsonFieldName = "description";
        } else if (NamedObjectType.WORKSPACE.getDisplayName().equals(fieldName)) {
            jsonFieldName = "name";
        } else if (rest.isOnPrem()) {
            // on-premise
            if (NamedObjectType.TAG.getDisplayName().equals(fieldName)) {
                jsonFieldName = "displayId";
            } else if (NamedObjectType.BRANCH.getDisplayName().equals(fieldName)) {
                jsonFieldName = "displayId";
            } else if (BitbucketMetaFields.PULLREQUEST_COMMENTS.getDisplayName().equals(fieldName)) {
                // Pull request comments are fetched by ids cut from the URL, e.g.
                // .../projects/KEY/repos/app/pull-requests/7/... gives KEY, app and 7.
                // substringBetween returns null when a marker is absent.
                final String projectKey = StringUtils.substringBetween(restUrl, "/projects/", "/");
                final String repoSlug = StringUtils.substringBetween(restUrl, "/repos/", "/");
                final String pullRequestId = StringUtils.substringBetween(restUrl, "/pull-requests/", "/");
                return rest.getCommentInPullRequest(projectKey, repoSlug, pullRequestId);
            }
        } else // cloud version
         if (NamedObjectType.TAG.getDisplayName().equals(fieldName)) {
                jsonFieldName = "name";
            } else if (NamedObjectType.BRANCH.getDisplayName().equals(fieldName)) {
                jsonFieldName = "name";
            }
        if (!jsonFieldName.isEmpty()) {
            return rest.getDataFromUrl(restUrl, jsonFieldName);
        } else {
            return "";
        }
    }
}
