/*
 * Records which Jira item a confirmation refers to: an issue, comment, attachment or workflow. It
 * keeps the owning issue's self link, the item's own link and the issue's security level id, with
 * an empty string meaning no level. toSerialisedString joins the type name and the three strings
 * with ## separators, and fromString parses that form back.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.Optional;

public class JiraConfirmInfo {
    
    public enum CONTENT_TYPE {
        
        ISSUE,
        COMMENT,
        ATTACHMENT,
        WORKFLOW
    }
    
    private final CONTENT_TYPE type;
    private final String issueSelf;
    private final String selfLink;
    
    private final String secLevel;
    
    /**
     * Package-private so fromString can rebuild an instance from its parts. The value given as
     * issueId is stored as issueSelf.
     */
    JiraConfirmInfo(CONTENT_TYPE type, String issueId, String selfLink, String secLevel) {
        this.type = type;
        this.issueSelf = issueId;
        this.selfLink = selfLink;
        this.secLevel = secLevel;
    }
    
    public JiraConfirmInfo(JiraAttachment attach, Issue issue) {
        this.type = CONTENT_TYPE.ATTACHMENT;
        this.issueSelf = issue.getSelf();
        this.selfLink = attach.getSelf();
        
        Optional<IssueSecurityLevel> opt = issue.getSecurityLevel();
        if (opt.isPresent()) {
            this.secLevel = opt.get().getId();
        } else {
            this.secLevel = "";
        }
        
    }
    
    public JiraConfirmInfo(Issue issue) {
        this.type = CONTENT_TYPE.ISSUE;
        this.issueSelf = issue.getSelf();
        // For an issue, both links are the issue's own self link.
        this.selfLink = issue.getSelf();
        
        Optional<IssueSecurityLevel> opt = issue.getSecurityLevel();
        if (opt.isPresent()) {
            this.secLevel = opt.get().getId();
        } else {
            this.secLevel = "";
        }

    }
    
    /**
     * A workflow has no owning issue and no security level. The workflow id is stored as the self
     * link.
     */
    public JiraConfirmInfo(String workflowId) {
        this.type = CONTENT_TYPE.WORKFLOW;
        this.issueSelf = "";
        this.selfLink = workflowId;
        this.secLevel = "";
    }
    
    public JiraConfirmInfo(JiraComment comment, Issue issue) {
        this.type = CONTENT_TYPE.COMMENT;
        this.issueSelf = issue.getSelf();
        this.selfLink = comment.getSelf();
        
        Optional<IssueSecurityLevel> opt = issue.getSecurityLevel();
        if (opt.isPresent()) {
            this.secLevel = opt.get().getId();
        } else {
            this.secLevel = "";
        }
        
    }

    public CONTENT_TYPE getType() {
        return type;
    }

    public String getIssueSelf() {
        return issueSelf;
    }

    public String getSelfLink() {
        return selfLink;
    }

    public String getSecLevel() {
        return secLevel;
    }
    
    public boolean hasSecLevel() {
        return !this.secLevel.equals("");
    }
    
    public String toSerialisedString() {
        return this.type.name() + "##" + issueSelf + "##" + selfLink + "##" + secLevel;
    }
    
    public static Optional<JiraConfirmInfo> fromString(String in) {
        // Trailing empty strings are dropped by split, so a record with an empty security level
        // parses as three parts. For example, ISSUE##s##s## gives ISSUE, s and s. An unknown type
        // name makes valueOf throw IllegalArgumentException. Any other part count gives an empty
        // Optional.
        if (in.contains("##")) {
            String[] parts = in.split("##");
            
            if (parts.length == 3) {
                
                CONTENT_TYPE ct = CONTENT_TYPE.valueOf(parts[0]);
                String id = parts[1];
                String self = parts[2];
                
                return Optional.of(new JiraConfirmInfo(ct, id, self, ""));
            } else if (parts.length == 4) {
                
                CONTENT_TYPE ct = CONTENT_TYPE.valueOf(parts[0]);
                String id = parts[1];
                String self = parts[2];
                String sec = parts[3];
                
                return Optional.of(new JiraConfirmInfo(ct, id, self, sec));
            }
                    
        }

        return Optional.empty();
    }
}
