package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketComment;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketCommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.FileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.rt.IRTMonitorCallback;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process a commit looking for files which have changed and committed so that it can be re-indexed.
 * The commit message, changed files and file comments are sent to the real-time callback.
 */
public class RTCommitProcessor {
    private static final Logger LOG = Logger.getLogger(RTCommitProcessor.class.getName());
    
    private final BitbucketCommonInfo commonInfo;
        
    private final IRTMonitorCallback rtCallback;
    private final ParserRecursive parser = ParserFactory.buildRecurisveParser();
     
    /**
     * Constructor
     * @param commonInfo
     * @param rtCallback
     * 
     */
    public RTCommitProcessor(BitbucketCommonInfo commonInfo, IRTMonitorCallback rtCallback) throws NoAtlassianConnectionException {
        this.commonInfo = commonInfo;
        this.rtCallback = rtCallback;
    }

    
    /**
     * (a) process the diff of files changed in this commit 
     * (b) process the commit message
     * This PULLS the raw file and SENDS to the callback.
     * @param commitInfo
     * @param stop
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException
     */
    public void processDiffsInCommitForRT(final CommitInfo commitInfo, boolean stop) throws NoAtlassianConnectionException, FiveHundredException {
        // A stop request skips the commit entirely, so neither the message nor any file is sent.
        if (stop) {
            return;
        }

        LOG.log(Level.FINE,"Processing processCommitDiffsForRT {0} repository: {1} ,commit: {2}", new Object[]{commonInfo.getBitbucketEnv().isIsOnPrem() ? "onPrem" : "onCloud",
                commonInfo.getRepo().getFullName(), commitInfo.getCommitHash()});
             
        // (b) index the commit message (if any)
        processCommitMessageForRT(commitInfo);

        // (a) process the diff of files - changes in the commit
        processFilesInCommitForRT(commitInfo);
    }

    private void processCommitFileComments(final String filePath, final CommitInfo commitInfo) throws NoAtlassianConnectionException, FiveHundredException {
        if (!commonInfo.getSearchConfig().isSearchBitbucketComments()) {
            return;
        }
        BitbucketCommentCollection comments = commonInfo.getRest().getCommentsForCommit(commonInfo.getRepo(), commitInfo, filePath);

        // Comments are processed only when the collection reports a positive size.
        if (comments.getSize() > 0) {
            comments.getComments().forEach(comment -> processSingleComment(commitInfo, filePath, comment));
        }
    }

    private void processSingleComment(final CommitInfo commitInfo, final String filePath, final BitbucketComment comment) {
        final CommitProcessor.COMMIT_META_TYPE type = CommitProcessor.COMMIT_META_TYPE.COMMIT_FILE_COMMENT;
        CommitProcessor.BitbucketLinks links = CommitProcessorHelpers.buildLinks(commonInfo, type, commitInfo, filePath, null, comment);
        FileDates filedates = new FileDates(comment.getCreated(), comment.getUpdated(), null);
        // Owner is the commit author while the email comes from the comment author, so the two can
        // be different people.
        final BitbucketUserAndPermission bbUserAndPermsn = new BitbucketUserAndPermission(commitInfo.getAuthor(), comment.getAuthor().getEmailAddress(), commonInfo.getRepoPermissions().getPermissions());
        BitbucketFileInfo bitbucketFileInfo = BitbucketFileInfo.createBitbucketFileInfo(
                BitbucketMetaFields.COMMIT_COMMENT.getDisplayName(), 
            "commit comment", comment.getText(), links, 
                bbUserAndPermsn, 
            commonInfo.getRepoAdminEmails(), filedates, Integer.toString(comment.getVersion()));  // TODO VERSION
        
        rtCallback.callback(bitbucketFileInfo, (SearchResult result) -> {
            result.setFileDates(filedates);
            result.setLastModifiedBy(commitInfo.getLastModifiedBy());
            result.setOwner(commitInfo.getAuthor());
            result.setVersion(commitInfo.getCommitHash());
        });
              
        // handle sub comments
        comment.getSubComments().forEach(sub -> processSingleComment(commitInfo, filePath, sub)); 
    }

 
    /**
     * Create the links and then process and persist the commit message to the callback.
     * @param commitInfo
     * @throws NoAtlassianConnectionException 
     */  
    private void processCommitMessageForRT(final CommitInfo commitInfo) throws NoAtlassianConnectionException {
        final BitbucketUserAndPermission bbUserAndPermsn = CommitProcessorHelpers.createBitbucketUserAndPermissionObj(commonInfo, commitInfo);
        Instant commitDateTime = commitInfo.getCommitDateTime();
        FileDates fileDates = new FileDates(commitDateTime, commitDateTime, null);
        CommitProcessor.BitbucketLinks links = CommitProcessorHelpers.buildLinks(commonInfo, CommitProcessor.COMMIT_META_TYPE.COMMIT_MESSAGE, commitInfo, null, null, null);

        // commit meta - this is just meta
        BitbucketFileInfo bitbucketFileInfo = BitbucketFileInfo.createBitbucketFileInfo(
                BitbucketMetaFields.COMMIT_MESSAGE.getDisplayName(),
                "commit message", commitInfo.getCommitMessage(), links, bbUserAndPermsn,
                commonInfo.getRepoAdminEmails(), fileDates, commitInfo.getCommitHash());
        
        rtCallback.callback(bitbucketFileInfo, (SearchResult result) -> {
            result.setFileDates(fileDates);
            result.setLastModifiedBy(commitInfo.getLastModifiedBy());
            result.setOwner(commitInfo.getAuthor());
            result.setVersion(commitInfo.getCommitHash());
        });
    }
    

    /**
     * For each committed file in the current commit
     * -- process the file comments (if any)
     * -- create a link
     * -- parse the content
     * -- call back and process the file
     * @param commitInfo 
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException
     */
    private void processFilesInCommitForRT(final CommitInfo commitInfo) throws NoAtlassianConnectionException, FiveHundredException {
        // pull in the files
        List<FileInfo> optFileInfoCollection = commonInfo.getRest().getFileDiffsInCommit(commonInfo.getRepo(), commitInfo.getCommitHash());
        
        for (FileInfo fileInfo : optFileInfoCollection) {
            // Every file takes the commit's date as both created and modified date, not a per-file
            // date.
            FileDates fd = new FileDates(commitInfo.getCommitDateTime(),commitInfo.getCommitDateTime(), null); // TODO not correct commit may be OLD!!!
            Optional<BitbucketFileInfo> optBitbucketFileInfo = Optional.empty();

            // File comments are fetched even for files whose content is null, as long as the
            // commit has comments.
            if (commitInfo.isHasComments()) {
                // all comments and subcomments for this file within this commit
                processCommitFileComments(fileInfo.getPath(), commitInfo);
            }
            
            if (fileInfo.getContent() != null) {
                // process the file content                               
                CommitProcessor.BitbucketLinks links = CommitProcessorHelpers.buildLinks(commonInfo,
                        CommitProcessor.COMMIT_META_TYPE.COMMIT_FILE, commitInfo, fileInfo.getPath(), null, null);
                MimeType mimeType = commonInfo.getMimeType(fileInfo.getPath(), fileInfo.getContent());
                // The real-time callback doubles as the error callback, so unparseable files are
                // reported on it.
                optBitbucketFileInfo = getFileInfo(commitInfo, fileInfo, mimeType, links, rtCallback); 
            }
            
            // Empty, content-less or nameless files yield no entry and are not sent.
            if (optBitbucketFileInfo.isPresent()) {
                rtCallback.callback(optBitbucketFileInfo.get(), (SearchResult result) -> {
                    result.setFileDates(fd);
                    result.setLastModifiedBy(commitInfo.getLastModifiedBy());
                    result.setOwner(commitInfo.getAuthor());
                    result.setVersion(commitInfo.getCommitHash());
                });
            }
        }
    }
    
    /**
     * Returns a populated FileInfo object.
     *
     * Parses the file content into sub parts and returns them with all constructed information.
     *
     * @param commitInfo
     * @param fi
     * @param mimeType
     * @param links
     * @param callback
     * @return bitbucket file info object
     */
    private Optional<BitbucketFileInfo> getFileInfo(final CommitInfo commitInfo, final FileInfo fi, final MimeType mimeType, final CommitProcessor.BitbucketLinks links, final IIterationErrorsCallback callback) {
        FileDates fileDates = null;

        long filesize = fi.getContent().length;
        // A zero-length file is skipped rather than sent with no parts.
        if (filesize == 0L) {
            return Optional.empty();
        }
        final Path fpath = Paths.get(fi.getPath());
        // A path such as the root has no file name and cannot be indexed.
        if (fpath.getFileName() == null) {
            LOG.log(Level.WARNING, "filename is null {0}", fpath);
            return Optional.empty();
        }
        final String fileName = fpath.getFileName().toString();

        String owner = commitInfo.getAuthor();
        BitbucketFileInfo ret = new BitbucketFileInfo(fi.getApiLink(), links.objectPath(), fileName, fileDates, filesize, commitInfo.getLastModifiedBy(),
                owner, mimeType, commonInfo.getRepoPermissions().getPermissions(),
                commonInfo.getRepoAdminEmails(), true);

        try {
            AtomicInteger totalLength = new AtomicInteger(0);           
            List<FileInfoSubPart> parts = CommitProcessorHelpers.parseParts(parser, fpath.toString(), 
                    links.uiUrl(), fi.getContent(), totalLength, ret, callback);
            
            ret.setSubParts(parts);                
        } catch (OutOfMemoryError | IOException e) {
            LOG.log(Level.WARNING, "Out of Memory. Failed to get file info for {0} - {1}", new Object[]{fi.getPath(), e.getLocalizedMessage()});
            callback.onUnprocessable(new UnprocessableFileException(fpath.toString(), e), links.uiUrl());
        }
        // The entry is returned even after a parse failure, so its metadata is still sent.
        return Optional.of(ret);
    }

}
