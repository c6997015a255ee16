/*
 * Walks the commits of one Bitbucket branch and hands each commit message, each file in a commit
 * and each comment on such a file to the iteration callback as a BitbucketFileInfo. Each hand-off
 * comes with a decorator that stamps version, dates or ownership on the resulting SearchResult.
 * processCommitsInBranch fetches the commit list and records the branch itself through
 * MetadataProcessor. It then registers one sub-folder per commit hash in the shared
 * SearchFolderState and runs processSingleCommit for each commit, either inside a named
 * ForkJoinPool or in order. processSingleCommit skips commits whose sub-folder is already
 * complete, and marks it finished only after the message and files have been handed on, so a
 * resumed run does not repeat finished commits.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.FileDateInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.OwnerPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketComment;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketCommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommitProcessor {
    /**
     * One recursive parser serves every file this processor parses, including files from commits
     * handled concurrently in the commit pool; getFileInfo passes it to
     * CommitProcessorHelpers.parseParts.
     */
    private final ParserRecursive parser = ParserFactory.buildRecurisveParser();

    private final BitbucketCommonInfo commonInfo; 
    private final IBitbucketIterationCallback bbRepoIteratorCallback;
    
    private final static Logger LOG = Logger.getLogger(CommitProcessor.class.getName());
    
    /**
     * Type labels given to BitbucketFileInfo.createBitbucketFileInfo alongside the matching
     * BitbucketMetaFields display names.
     */
    public static final String COMMIT_COMMENT = "commit comment";
    public static final String COMMIT_MESSAGE = "commit message";
    
    /**
     * Tells CommitProcessorHelpers.buildLinks which kind of object the links are for: the commit
     * message, a comment on a file in the commit, or a file in the commit.
     */
    enum COMMIT_META_TYPE {COMMIT_MESSAGE, COMMIT_FILE_COMMENT, COMMIT_FILE};
    
    /**
     * uiUrl is given to the parser and used in unprocessable reports, while apiUrl and objectPath
     * become the first two constructor values of a file's BitbucketFileInfo.
     */
    public record BitbucketLinks(String uiUrl, String apiUrl, String objectPath) {}
    
    public CommitProcessor(BitbucketCommonInfo commonInfo,
                           IBitbucketIterationCallback callback) throws NoAtlassianConnectionException {
        this.commonInfo = commonInfo;
        this.bbRepoIteratorCallback = callback;
    }
    
    ////////// commits processing
     
    /**
    *  process all commits of the branch, either in parallel on a dedicated
    *  thread pool or sequentially.
    */ 
    public void processCommitsInBranch(BranchInfo branchInfo, 
                                      boolean stop) throws NoAtlassianConnectionException {
        // With stop set nothing is fetched or recorded for the branch; the same flag is passed
        // down and checked again per commit and per file.
        if (stop) {
            return;
        }

        SearchFolderState searchState = commonInfo.getSearchFolderState();
        List<CommitInfo> commitInfoList = commonInfo.getRepoApiHelper().getCommits(branchInfo, commonInfo.getSearchConfig());
        // An empty commit list only logs a warning, so the branch gets no metadata object and no
        // commit sub-folders.
        if (commitInfoList.isEmpty()) {
            LOG.log(Level.WARNING, "No commits for {0}", branchInfo.getName());
            return;
        }
        
        // use the last commit ,,for the user to be permissioned on the branch
        CommitInfo last = commitInfoList.get(commitInfoList.size() - 1);
        // The branch is recorded as a named object owned by the author of the last commit in the
        // list, with the repository permissions attached.
        new MetadataProcessor(commonInfo,bbRepoIteratorCallback)
                             .processNamedObject(new NamedObject(NamedObjectType.BRANCH,branchInfo.getName()) ,
                                                 new OwnerPermission(last.getAuthor() , commonInfo.getRepoPermissions().getPermissions()));
        
        LOG.log(Level.INFO, "found {0} commits in {1}",new Object[]{commitInfoList.size() , branchInfo.getName()});
        // Every commit hash is registered as a sub-folder before any commit is processed, so the
        // search state holds all commits of the branch up front.
        commitInfoList.forEach((c) -> {
            searchState.addorGetSubFolder(c.getCommitHash());
       });
        
        CommitInfo first  = commitInfoList.get(0);
        // Element 0 is treated as the head commit; processFilesInCommit asks for a full file
        // search only for the head, and other commits are visited with fullSearch false.
        first.setIsHead(true);
        LOG.log(Level.INFO, "head commit is :{0} => {1}", new Object[]{first.getCommitHash(), first.getShortCommitMessage()});
        // The parallel path runs the commit stream inside a pool obtained per repository slug, and
        // get() blocks until every commit has been handled or the task fails.
        if (commonInfo.isParallelCommitsRatherThanBranches())
        {
            // parallelize at the level of the commits ... 
            ForkJoinPool commitsThreadPool = null;
            try {
                commitsThreadPool = commonInfo
                        .getThreadPool(commonInfo.getRepo().getSlug() + "_commitsThreadPool");
                commitsThreadPool.submit(() -> {
                    commitInfoList.parallelStream().forEach((CommitInfo commitInfoItem) -> {
                        try {
                            // Connection and server errors for one commit are logged and do not
                            // stop the other commits; that commit's sub-folder is then left
                            // incomplete.
                            processSingleCommit(branchInfo, commitInfoItem, stop, searchState);
                        } catch (NoAtlassianConnectionException | FiveHundredException ex1) {
                            LOG.log(Level.WARNING, "failed while running processSingleCommit", ex1);
                        }
                    });
                }).get();
            } catch (InterruptedException | ExecutionException ex) {
                // An interrupt or a failed task is only logged, so the method returns normally and
                // the finally block still shuts the pool down.
                LOG.log(Level.WARNING, "stopping commits pool {0}", ex.getMessage());
            } finally {
                // The pool is shut down after each branch, whether or not the commits finished.
                if (commitsThreadPool != null) 
                    commitsThreadPool.shutdown();
            }
        }
        else
        {
            // The sequential path processes commits in list order, starting with the head.
            commitInfoList.stream().forEach(commitInfoItem -> {
                try {
                    processSingleCommit(branchInfo, commitInfoItem, stop,searchState);
                } catch (NoAtlassianConnectionException | FiveHundredException ex1) {
                    LOG.log(Level.WARNING, "failed while running processSingleCommit", ex1);
                }
            });
        }
    }
    
    public void processSingleCommit(BranchInfo branchInfo,
                                     CommitInfo commitInfo, 
                                     boolean stop,SearchFolderState searchState)
                               throws NoAtlassianConnectionException, 
                                      FiveHundredException {
        if (stop) {
            return;
        }
        // Looks up the sub-folder registered in processCommitsInBranch; a complete one means an
        // earlier run already finished this commit.
        SearchFolderState commitState = searchState.addorGetSubFolder(commitInfo.getCommitHash());
        if (commitState.isComplete())
        {
            LOG.log(Level.INFO, "Already processed, skipping commit {0}" , commitInfo.getCommitHash());
            return;
        }
        LOG.log(Level.FINE, "Processing repository: {0} ,branchName: {1} ,commit: {2}", 
                            new Object[]{commonInfo.getRepo().getFullName(),branchInfo.getName(),commitInfo.getCommitHash()});

        // create a document object for the  commit message here
        processCommitMessage(branchInfo, commitInfo);

        // set the comment attribute if there are any comments
        commitInfo = CommitProcessorHelpers.updateIfCommitHasComments(commonInfo, commitInfo);
        
        // get the files in the commit 
        processFilesInCommit(branchInfo, commitInfo, stop,searchState);
        // Set only after the message and files have been handed on; if an exception escapes
        // earlier, the commit is not marked finished and a later run will not skip it.
        commitState.setFolderSearchFinished(true);
        LOG.log(Level.FINE, "Completed processing repository: {0} ,branchName: {1} ,commit: {2}", 
                            new Object[]{commonInfo.getRepo().getFullName(),branchInfo.getName(),commitInfo.getCommitHash()});

    }
        
    //////////////////////// Commit Message - i.e. the comment on a commit 
    
    private void processCommitMessage(BranchInfo branchInfo,
                                    CommitInfo commitInfo) throws NoAtlassianConnectionException {
        String branchName = branchInfo.getName();
        BitbucketUserAndPermission bbUserAndPermsn = CommitProcessorHelpers.createBitbucketUserAndPermissionObj(commonInfo,commitInfo);
        Instant commitDateTime = commitInfo.getCommitDateTime();
        // Both dates given to FileDates are the commit time, with null as the third value.
        FileDates filedates = new FileDates(commitDateTime,commitDateTime,null);
        BitbucketLinks links = CommitProcessorHelpers.buildLinks(commonInfo,COMMIT_META_TYPE.COMMIT_MESSAGE,commitInfo,null,branchName,null);
        BitbucketFileInfo bitbucketFileInfo = BitbucketFileInfo.createBitbucketFileInfo(
                BitbucketMetaFields.COMMIT_MESSAGE.getDisplayName(),
                COMMIT_MESSAGE,
                commitInfo.getCommitMessage(),
                links,
                bbUserAndPermsn,
                commonInfo.getRepoAdminEmails(),
                filedates,
                commitInfo.getCommitHash()
        );
        // The message document's contents are the bytes of its file name, while the message text
        // travels inside the BitbucketFileInfo; the decorator sets the result's version to the
        // commit hash.
        bbRepoIteratorCallback.callback(
                bitbucketFileInfo.getFileName().getBytes(), 
                bitbucketFileInfo,
                commonInfo.isProcessOnlyFilenames(),
                (res) -> {
                    res.setVersion(commitInfo.getCommitHash());
        });

    }
    
    ////////////////////////////// commit file processing
     /**
     * get and process the files in the commit. 
     * Each file is visited through the repo api helper
     * and passed on to processFileCallback().
     */
    public void processFilesInCommit(BranchInfo branchInfo,
                                    CommitInfo commitInfo,
                                    boolean stop,SearchFolderState searchState) {

        // fullSearch is true only for the head commit, and turned off again when history is by
        // DATE with both from and to date-times set; e.g. a head commit with history type DATE and
        // both bounds set gets false, while the same commit with a null to-date gets true.
        boolean fullSearch = false;
        if (commitInfo.isIsHead()) {
            // check to make sure it's not historical   
            fullSearch = true;
            if (commonInfo.getSearchConfig().getHistoryType().equals(BitbucketHistoryType.DATE) && (commonInfo.getSearchConfig().getHistoryFromDateTime() != null && commonInfo.getSearchConfig().getHistoryToDateTime() != null)) {
                fullSearch = false;
            }
        }
        // The last argument asks the helper for parallel visiting when configured parallelism is
        // above 1.
        commonInfo.getRepoApiHelper().visitFilesInCommit(commitInfo.getCommitHash(), 
                                                                    fullSearch,
                                                                    (bytes,filePath,mimeType) -> {
            try {
                if (stop)
                    return;
                processFileCallback(commitInfo,
                                            bytes,
                                            filePath,
                                            branchInfo,
                                            mimeType,
                                            searchState);
            } catch (NoAtlassianConnectionException | FiveHundredException ex) {
                // A failure on one file is caught inside the visitor callback, so it does not
                // propagate out of processFilesInCommit.
                LOG.log(Level.WARNING, null, ex);
            }
       }, commonInfo.getParallelism() > 1);
    }
    
    
    private void processFileCallback(CommitInfo commitInfo,
                                    byte [] bytes,
                                    String filePath,
                                    BranchInfo branch,
                                    MimeType mimeType,
                                    SearchFolderState searchState) 
                             throws NoAtlassianConnectionException, FiveHundredException {  
        // Comments on a file are sent as their own documents before the file itself, and only when
        // the commit was flagged as having comments.
        if (commitInfo.isHasComments() && branch !=null) {
            processCommitFileComments(filePath, commitInfo, branch.getName());
        }
        // The byte count is added to the branch-level search state, not the commit's sub-folder,
        // and empty files are counted too even though getFileInfo then drops them.
        searchState.fileProcessed(bytes.length);
        BitbucketLinks links = CommitProcessorHelpers.buildLinks(commonInfo,COMMIT_META_TYPE.COMMIT_FILE,commitInfo,filePath,branch.getName(),null);
        // An empty Optional (zero-length content, a path with no file name, an IOException while
        // parsing, or running out of memory) means the file is counted but not passed to the
        // callback.
        Optional<BitbucketFileInfo> info = getFileInfo(commitInfo,filePath,bytes,mimeType,links,bbRepoIteratorCallback);
        if (info.isPresent()) {
            bbRepoIteratorCallback.callback(
                bytes,
                info.get(),
                commonInfo.isProcessOnlyFilenames(),
                (result) -> {
                    // This lookup runs each time the decorator is invoked, and its dates and
                    // author replace the commit-time values set in getFileInfo.
                    FileDateInfo dateInfo = getFileDates(commitInfo, filePath, branch);

                    result.setFileDates(dateInfo.dates());
                    result.setLastModifiedBy(dateInfo.lastModifiedBy());
                    result.setOwner(dateInfo.author());
                    result.setVersion(commitInfo.getCommitHash());
                });
        }
    }
    
    private void processCommitFileComments(String filePath, 
                                                CommitInfo commitInfo,
                                                String branchName) throws NoAtlassianConnectionException, FiveHundredException {
        // File comments are fetched only when comment search is enabled in the search config,
        // costing one REST call per file of a commit that has comments.
        if (!commonInfo.getSearchConfig().isSearchBitbucketComments())
            return;
                
        BitbucketCommentCollection comments = commonInfo.getRest().getCommentsForCommit(commonInfo.getRepo(),
                                        commitInfo,filePath);
        if (comments.getSize() > 0) {
            comments.getComments().forEach((BitbucketComment comment) -> {
                processSingleComment(commitInfo, filePath, branchName, comment);
            });
        }
    }

    /**
     * Sends one comment as its own document and then recurses into its sub-comments, so a reply
     * thread is flattened depth first with each reply after its parent.
     */
    private void processSingleComment(CommitInfo commitInfo, String filePath, String branchName, BitbucketComment comment) {
        BitbucketLinks links = CommitProcessorHelpers.buildLinks(commonInfo,COMMIT_META_TYPE.COMMIT_FILE_COMMENT,commitInfo,filePath,branchName,comment);
        // Comment documents are dated by the comment's created and updated times rather than by
        // the commit time.
        FileDates filedates = new FileDates(comment.getCreated(),comment.getUpdated(),null);
        // The commit author is paired with the comment author's email address and the repository
        // permissions.
        BitbucketUserAndPermission bbUserAndPermsn = new BitbucketUserAndPermission(commitInfo.getAuthor(),
                comment.getAuthor().getEmailAddress() , 
                commonInfo.getRepoPermissions().getPermissions());

        BitbucketFileInfo bitbucketFileInfo = BitbucketFileInfo.createBitbucketFileInfo(
                BitbucketMetaFields.COMMIT_COMMENT.getDisplayName(),
                COMMIT_COMMENT,
                comment.getText(),
                links,
                bbUserAndPermsn,
                commonInfo.getRepoAdminEmails(),
                filedates,
                Integer.toString(comment.getVersion())
        );
        bbRepoIteratorCallback.callback(
                bitbucketFileInfo.getFileName().getBytes(), 
                bitbucketFileInfo,
                commonInfo.isProcessOnlyFilenames(),
                (SearchResult result) -> {
                    String version = Integer.toString(comment.getVersion());
                    result.setVersion(version);
        });

        comment.getSubComments().forEach((sub) -> {
            processSingleComment(commitInfo,filePath,branchName,sub);
        });
    }
  
    /**
     * get the business objects representing this file.
     */
    private Optional<BitbucketFileInfo> getFileInfo(CommitInfo commitInfo,
                                     String filePath, 
                                     byte[] content, 
                                     MimeType mimeType,
                                     BitbucketLinks links, IIterationErrorsCallback callback) {
        
        // Files start out dated by the commit time; the decorator in processFileCallback later
        // overwrites these dates with the result of getFileDates.
        FileDates fd = new FileDates(commitInfo.getCommitDateTime(),commitInfo.getCommitDateTime(),null);
        
        long filesize = content.length;
        // Zero-length content produces no document and no parse.
        if (filesize == 0) {
            return Optional.empty();
        }

        Path fpath = Paths.get(filePath);
        // A path with no name element, such as a root, has no file name to index, so it is logged
        // and skipped.
        if (fpath.getFileName() == null) {
            LOG.log(Level.WARNING, "filename is null {0}", fpath);
            return Optional.empty();
        }
        
        String fileName = fpath.getFileName().toString();
        
        String owner = commitInfo.getAuthor();
        
        BitbucketFileInfo ret = new BitbucketFileInfo(
                links.apiUrl(), 
                links.objectPath(),
                fileName, 
                fd, 
                filesize, 
                commitInfo.getLastModifiedBy(), 
                owner, 
                mimeType,
                commonInfo.getRepoPermissions().getPermissions(), 
                commonInfo.getRepoAdminEmails(),true
        );


        try {
            AtomicInteger totalLength = new AtomicInteger(0);
            // A fresh counter and part list are made for each file, so nothing carries over
            // between files parsed at the same time.
            List<FileInfoSubPart> parts = new ArrayList<>();
            try {
                parts = CommitProcessorHelpers.parseParts(parser,fpath.toString(), links.uiUrl, content, totalLength, ret, callback);
            } catch (IOException e) {
                // An IOException from parsing drops the whole file with only a log entry, unlike
                // the out-of-memory case below, which also reports the file through
                // callback.onUnprocessable.
                LOG.log(Level.WARNING, "cannot process subparts for path: "+filePath, e);
                return Optional.empty();
            }

            ret.setSubParts(parts);
            
            
        } catch (OutOfMemoryError e) {
            /*
            * trap the OOM error, report the file as unprocessable and continue
            */
            LOG.log(Level.WARNING,"Out of Memory. Failed to get file info for {0} - {1}", new Object [] {filePath, e.getLocalizedMessage()});
            // The unprocessable report identifies the file by its UI link rather than its API URL.
            callback.onUnprocessable(new UnprocessableFileException(filePath,e), links.uiUrl);
            return Optional.empty();
        }
        return  Optional.of(ret);
    }  

    /**
     * Prefers the dates and author recorded when the file was first added on the branch, as found
     * by the repo API helper; when none is found it falls back to the commit time for both dates
     * and to the commit's last modifier and author.
     */
    private FileDateInfo getFileDates(CommitInfo commitInfo,
                                      String filePath,
                                      BranchInfo branch) {   
            
            // get the first date the file was added
            Optional<FileDateInfo> addedOpt = commonInfo.getRepoApiHelper().getDateAdded(branch, filePath);
            if (addedOpt.isPresent())
                return addedOpt.get();
            
            FileDates fd = new FileDates(commitInfo.getCommitDateTime(),commitInfo.getCommitDateTime(),null);
            return new FileDateInfo(
                fd,
                commitInfo.getLastModifiedBy(),
                commitInfo.getAuthor()
            );            
        
    }

    
}
