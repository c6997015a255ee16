/*
 * Confirms a location in Jira by fetching the current content of the attachment, comment or issue
 * part it points to and passing that content to an IConfirmCallback. confirm works out the kind
 * from the command's confirm path, which is either decodable confirm info or a plain self link. It
 * then hands the fetched object to a process helper that returns a ConfirmResultType. The JiraRest
 * from AtlassianRestFactory is shared with the helper and closed when confirm's try block ends,
 * and any exception along the way becomes ALL_FAILED_RESULTS_NOT_CHANGED.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraComment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraFullComment;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.tika.metadata.Metadata;

public class JiraConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(JiraConfirmer.class.getName());

    private final ConfirmCommand command;
    private final IConfirmCallback callback;
    
    public JiraConfirmer(ConfirmCommand command, IConfirmCallback callback){
        this.command = command;
        this.callback = callback;
    }
    
    public ConfirmResultType confirm() {
        try (JiraRest rest = AtlassianRestFactory.<JiraRest>getJira()) {
            Optional<JiraConfirmInfo> copt = JiraConfirmInfo.fromString(command.getConfirmPath());
            if(copt.isPresent()){
                JiraConfirmInfo confirmInfo = copt.get();
                switch(confirmInfo.getType()){
                    case ATTACHMENT:
                        Optional<JiraAttachment> attOpt = rest.getAttachmentFromUrl(confirmInfo.getSelfLink());
                        return processAttachment(attOpt, rest);
                        
                    case COMMENT:
                        Optional<JiraComment> opt = rest.getCommentFromUrl(confirmInfo.getSelfLink());
                        return processComment(opt, rest);
                        
                    case ISSUE: 
                        Optional<Issue> issue = rest.downloadIssueFromUrl(confirmInfo.getSelfLink());
                        return processIssue(issue);
                    default:
                        // Any other info type yields a failed result without fetching anything.
                        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
                }
            } else {
                // plain self link: decide the kind from the url
                String self= command.getConfirmPath();
                // The comment test runs first, so a link containing both comment and attachment is
                // handled as a comment; a link containing neither is fetched as an issue.
                if(self.contains("comment")){
                    Optional<JiraComment> opt = rest.getCommentFromUrl(self);
                    return processComment(opt, rest);
                    
                } else if(self.contains("attachment")){
                    Optional<JiraAttachment> attOpt = rest.getAttachmentFromUrl(self);
                    return processAttachment(attOpt, rest);
                    
                } else {
                    Optional<Issue> issue = rest.downloadIssueFromUrl(self);
                    return processIssue(issue);
                }
            }            
        } catch (Exception ex) {
            // Catches everything, including runtime errors thrown by the helpers, and logs only
            // the message at INFO level.
            LOG.info(ex.getMessage());
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;            
        }
    }
    
    /**
     * A missing attachment gives ALL_OK_RESULTS_NOT_CHANGED, and one whose content download raises
     * NotFoundException gives ALL_FAILED_RESULTS_NOT_CHANGED. Otherwise the raw bytes go to
     * runConfirm from BaseConfirmer together with the command's file path.
     */
    private ConfirmResultType processAttachment(Optional<JiraAttachment> attOpt, JiraRest rest) throws NoAtlassianConnectionException, FiveHundredException {
        if(attOpt.isPresent()){
            try {
                byte[] content = rest.downloadFileContent(attOpt.get().getContentUrl());
                return runConfirm(command.getFilePath(), content, callback, command);

            } catch (NotFoundException ex) {
                return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;            
            }
        } else {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
    }
    
    /**
     * Strips HTML from every string of the full comment, joins the results with single spaces and
     * passes that text, with empty metadata, to the callback; true maps to ALL_OK and false to
     * SOME_FAILED. A comment that no longer exists gives ALL_OK_RESULTS_NOT_CHANGED.
     */
    private ConfirmResultType processComment(Optional<JiraComment> opt, JiraRest rest) throws NoAtlassianConnectionException, FiveHundredException {
        if(opt.isPresent()){
            Optional<JiraFullComment> commentOpt = rest.getFullComment(opt.get());
            // If getFullComment returns empty, get() throws, and confirm turns that into
            // ALL_FAILED_RESULTS_NOT_CHANGED.
            JiraFullComment comment = commentOpt.get();
            List<String> htmlStrings = comment.getAllStrings();
            
            List<String> strings = new ArrayList<>();
            for(String s: htmlStrings){
                String plainText = JiraRootFolderIterator.parseHtmlFields(s);
                strings.add(plainText);
            }
                    
            String all = strings.stream().collect(Collectors.joining(" "));
            AtomicBoolean ok = new AtomicBoolean(true);
            ParseResult res = new ParseResult(all, new Metadata());

            boolean OK = callback.confirm(command.getFilePath(), res);
            if (!OK) {
                ok.set(false);
            }
            
            if (ok.get()) {
                return ConfirmResultType.ALL_OK;
            }              
            return ConfirmResultType.SOME_FAILED;
        } else {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
    }
    
    /**
     * Looks up the issue part named by the command's sub-path, matching map keys
     * case-insensitively, so a sub-path of Summary finds the key summary. A missing issue, a
     * missing part or a part with no strings each give ALL_OK_RESULTS_NOT_CHANGED.
     */
    private ConfirmResultType processIssue(Optional<Issue> issue) {
        if (issue.isPresent()) {
            Map<String, List<String>> strings = issue.get().getAllStrings(true);
            
            List<String> strs = Collections.emptyList();
            for(String k: strings.keySet()){
                if(k.equalsIgnoreCase(command.getSubPath())){
                    strs = strings.get(k);
                    break;
                }
            }
            if(strs.isEmpty()){
                LOG.log(Level.INFO, "part {0} not found in confirm ",command.getSubPath());
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            } else {       
                String all = strs.stream().collect(Collectors.joining(" "));
                
                // Only the exact lowercase sub-path description is HTML-stripped, and the
                // stripping happens after joining; other parts reach the callback as stored.
                if(command.getSubPath().equals("description"))
                    all = JiraRootFolderIterator.parseHtmlFields(all);
                
                AtomicBoolean ok = new AtomicBoolean(true);
                ParseResult res = new ParseResult(all, new Metadata());

                // The callback's answer alone decides the outcome: true gives ALL_OK and false
                // gives SOME_FAILED.
                boolean OK = callback.confirm(command.getFilePath(), res);
                if (!OK) {
                    ok.set(false);
                }
                if (ok.get()) {
                    return ConfirmResultType.ALL_OK;
                }
                return ConfirmResultType.SOME_FAILED;            
            }
        } else {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
    }
}
