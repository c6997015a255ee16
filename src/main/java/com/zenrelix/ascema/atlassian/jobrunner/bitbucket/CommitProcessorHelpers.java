package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.CommitProcessor.BitbucketLinks;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.CommitProcessor.COMMIT_META_TYPE;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketComment;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketEnv;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the search and real-time commit processors share: the links of a commit item, its owner
 * and permissions, the parsing of a committed file and the check for commit comments.
 */
public class CommitProcessorHelpers {

    /**
     * Static helpers only; not to be instantiated.
     */
    private CommitProcessorHelpers() {
    }

    /**
     * The browser link, the API link (the confirm path) and the path shown for a commit message,
     * a committed file or a comment on a file. On the server the API link of a file is its "raw"
     * link, in the cloud its "src" link: at the branch for the head commit of a branch (a confirm
     * then reads the file as the branch has it now), else at the commit; the API link of a comment
     * is the comment.
     *
     * @param filePath the file, null for a commit message
     * @param branchName the branch, null when not known
     * @param comment the comment, for COMMIT_FILE_COMMENT only
     */
    static BitbucketLinks buildLinks(BitbucketCommonInfo commonInfo, COMMIT_META_TYPE type, CommitInfo commitInfo,
            String filePath, String branchName, BitbucketComment comment) {
        BitbucketEnv env = commonInfo.getBitbucketEnv();
        BitbucketRepository repo = commonInfo.getRepo();
        String hash = commitInfo.getCommitHash();
        // Backslashes become slashes and one leading slash is dropped, so "\docs\a.txt" becomes
        // "docs/a.txt" and no link gets "//". A null path gives "".
        String file = filePath == null ? "" : filePath.replace('\\', '/').replaceFirst("^/", "");
        String web;
        String api;
        String shown;
        if (env.isIsOnPrem()) {
            // E.g. "/projects/PRJ/repos/app" for project PRJ and slug app.
            String repoPath = "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug();
            web = env.getBitbucketHost() + repoPath;
            api = env.getBitbucketServerUrlPrefix() + repoPath;
            // E.g. "PRJ/app" on the server, "team/app" in the cloud.
            shown = repo.getProjectKey() + "/" + repo.getSlug();
        } else {
            // The cloud browser link is always on bitbucket.org, whatever host the settings name.
            web = "https://bitbucket.org/" + repo.getWorkspaceName() + "/" + repo.getSlug();
            api = env.getBitbucketServerUrlPrefix();
            shown = repo.getWorkspaceName() + "/" + repo.getSlug();
        }
        // With a branch the shown path becomes e.g. "PRJ/app/main".
        if (branchName != null) {
            shown += "/" + branchName;
        }
        // A head commit whose branch is not known is linked at its hash.
        boolean head = commitInfo.isIsHead() && branchName != null;
        // The server API says "commits", the cloud API "commit".
        String commitApi = api + (env.isIsOnPrem() ? "/commits/" : "/commit/") + hash;
        return switch (type) {
            case COMMIT_MESSAGE ->
                new BitbucketLinks(web + "/commits/" + hash, commitApi, shown + "/" + hash);
            // E.g. on the server, the head of main gives ".../raw/docs/a.txt?at=refs/heads/main";
            // any other commit gives "?at=<hash>".
            case COMMIT_FILE -> env.isIsOnPrem()
                ? new BitbucketLinks(web + "/browse/" + file + "?at=" + hash, api + "/raw/" + file + "?at=" + (head ? "refs/heads/" + branchName : hash), shown + "/" + file)
                : new BitbucketLinks(web + "/src/" + hash + "/" + file, api + "/src/" + (head ? branchName : hash) + "/" + file, shown + "/" + file);
            // Only this case reads comment, so comment may be null for the other two types.
            case COMMIT_FILE_COMMENT ->
                new BitbucketLinks(web + "/commits/" + hash + "#" + file, commitApi + "/comments/" + comment.getId(), shown + "/" + file);
        };
    }

    /**
     * The commit's author as owner and its last modifier, with the repository's permissions.
     */
    static BitbucketUserAndPermission createBitbucketUserAndPermissionObj(BitbucketCommonInfo commonInfo, CommitInfo commitInfo) {
        return new BitbucketUserAndPermission(commitInfo.getAuthor(), commitInfo.getLastModifiedBy(),
                commonInfo.getRepoPermissions().getPermissions());
    }

    /**
     * Parses a committed file into sub parts of info, each linking to the file's page. The parsed
     * text lengths are added to totalLength. Unprocessable and password protected files are told
     * to the callback; a password protected file keeps an encrypted part of its metadata.
     */
    static List<FileInfoSubPart> parseParts(ParserRecursive parser, String path, String link, byte[] content,
            AtomicInteger totalLength, BitbucketFileInfo info, IIterationErrorsCallback callback) throws IOException {
        // Parts can be added both by the result callback and by dealWithPasswordProtected.
        List<FileInfoSubPart> parts = Collections.synchronizedList(new ArrayList<>());
        parser.parse(path, content, new IParserCallback() {
            @Override
            public void callback(ParseResult result) {
                Optional<FileInfoSubPart> part = info.createSubPart(result);
                // A result that makes no part is dropped and does not count towards totalLength.
                if (part.isPresent()) {
                    part.get().setLink(link);
                    parts.add(part.get());
                    // A part with null text adds nothing to the total.
                    if (result.getText() != null) {
                        totalLength.addAndGet(result.getText().length());
                    }
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                callback.onUnprocessable(ex, link);
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                callback.onPasswordProtected(CacheBase.dealWithPasswordProtected(ex, info, parts, link), link, ex.getMessage());
            }
        });
        // A plain copy, so the caller does not hold the list the callbacks wrote into.
        return new ArrayList<>(parts);
    }

    /**
     * Marks the commit as having comments when comments are searched and the repository has some
     * on it.
     */
    public static CommitInfo updateIfCommitHasComments(BitbucketCommonInfo commonInfo, CommitInfo commitInfo)
            throws NoAtlassianConnectionException, FiveHundredException {
        // Without a search config, or with comment search off, the commit is returned unchanged
        // and no REST call is made.
        if (commonInfo.getSearchConfig() != null && commonInfo.getSearchConfig().isSearchBitbucketComments()) {
            commitInfo.setHasComments(commonInfo.getRest().doesCommitHasComment(commonInfo.getRepo(), commitInfo));
        }
        return commitInfo;
    }
}
