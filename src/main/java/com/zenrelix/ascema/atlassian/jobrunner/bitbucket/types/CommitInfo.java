/*
 * Holds one commit's hash, author, last modifier, full and short messages, timestamp, branch, head
 * flag and comment flag. They are filled by the six-argument constructor or by setters, and
 * compareTo orders instances by commit time, so sorting a list puts the earliest commit first.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.time.Instant;
import java.util.Map;

public class CommitInfo implements Comparable<CommitInfo>
{
    public boolean isHasComments()
    {
        return hasComments;
    }
    
    public void setHasComments(boolean hasComments)
    {
        this.hasComments = hasComments;
    }
            
    private String commitHash;
    private String author;
    private String lastModifiedBy;
    private String shortCommitMessage;
    private boolean isHead = false;
    private String commitMessage;
    /**
     * There is no setter for this field, so it is set only by the six-argument constructor and
     * stays null after the no-arg constructor.
     */
    private Instant commitDateTime;
    private String branchName;
    private boolean hasComments;
    
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public String getShortCommitMessage() {
        return shortCommitMessage;
    }

    private Map<String, String> links;

    /**
     * Leaves all strings and the time null and both flags false.
     */
    public CommitInfo(){}
    /**
     * The full message comes before the short one, the reverse of the field order. Branch, head
     * flag and comment flag still need their setters.
     */
    public CommitInfo(String commitHash
                                    , String author
                                    , String lastModifiedBy
                                    , String commitMessage
                                    , String shortCommitMessage
                                    , Instant commitDateTime)
    {
        this.commitHash = commitHash;
        this.author = author;
        this.lastModifiedBy = lastModifiedBy;
        this.commitMessage = commitMessage;
        this.commitDateTime = commitDateTime;
        this.shortCommitMessage = shortCommitMessage;
        
    }
    public String getCommitHash() {
        return commitHash;
    }

    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

	public Instant getCommitDateTime() {
		return commitDateTime;
	}

	public boolean isIsHead() {
		return isHead;
	}

	public void setIsHead(boolean isHead) {
		this.isHead = isHead;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

    /**
     * Uses Instant's natural order, so a commit at 10:00 compares negative against one at 10:05 on
     * the same day, and equal instants give 0 even when the hashes differ. Both objects need a
     * non-null commitDateTime, which only the six-argument constructor supplies.
     */
    @Override
    public int compareTo(CommitInfo o) 
    {
        return this.getCommitDateTime().compareTo(o.getCommitDateTime());
    }

    public Map<String, String> getLinks() {
        return links;
    }
    public String getBranchName() {
        return branchName;
    }
    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }
}
