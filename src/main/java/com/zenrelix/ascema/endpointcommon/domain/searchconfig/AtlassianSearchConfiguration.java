/*
 * Holds the options for one search over Confluence, Jira and Bitbucket: per-product switches,
 * which kinds of content to scan in each product, which spaces, projects or repositories to cover,
 * Bitbucket history limits and an alerting configuration. The instance initializer sets every
 * default before any constructor body runs, so a new object scans Jira issues, history,
 * attachments and comments across all projects, spaces and repositories, while Confluence content,
 * pull requests and Bitbucket comments start off. The three anyX methods summarize a product's
 * content switches without reading the per-product switches. The other members are plain accessors
 * that store whatever they are given without validation.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.AlertingConfig;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

public class AtlassianSearchConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    // Atlassian search product general
    boolean searchConfluence;
    boolean searchJira;
	boolean searchBitbucket;

    // Confluence related search
    private boolean searchPages;
    private boolean searchBlog;
    private boolean searchConfluenceAttachments;
    private boolean searchConfluenceComments;
    
    /**
     * searchAllSpaces starts true and specificSpaces starts as an immutable empty set, so a fresh
     * instance selects no individual space.
     */
    private boolean searchAllSpaces;
    private Set<AtlassianSpace> specificSpaces;
    
    private boolean searchAllVersions;

    // Jira related search
    private boolean searchJiraHistory;
    private boolean searchJiraIssues;
    private boolean searchJiraAttachments;
    private boolean searchJiraComments;
    private boolean searchJiraWorkflows;

    /**
     * Projects follow the same pattern as spaces: all projects by default, with an immutable empty
     * set of specific ones.
     */
    private boolean searchAllProjects;
    private Set<JiraProject> specificProjects;

    /**
     * anyBitbucketSet reads this pair: either the all-repos flag or a non-empty specific set
     * counts as Bitbucket being configured.
     */
    private boolean searchAllRepos;
    private Set<BitbucketRepo> specificRepos;

	/**
	 * Bitbucket history window: the type starts at CURRENT, the depth at 1 and both bounds at
	 * construction time; the setters accept any depth or date order unchecked.
	 */
	private BitbucketHistoryType historyType;
	private int historyDepth;
	private LocalDateTime historyFromDateTime;
	private LocalDateTime historyToDateTime;
	private boolean searchPullRequests;
	private boolean onlySearchDefaultBranch;
	private boolean searchBitbucketComments;

    /**
     * Starts as a new AlertingConfig, so getAlertConfig returns non-null unless a caller sets
     * null.
     */
    private AlertingConfig alertConfig;

    // When adding new searchable components, they must be taken into account within the "anyX" methods
    {
        // Java runs this block for every constructor before its body, so the defaults are in place
        // before any setter call, and a setter called afterward overrides the matching default.
        searchConfluence = false;
        searchBitbucket = false;
        searchPullRequests = false;

        searchPages = false;
        searchConfluenceComments = false;
        searchConfluenceAttachments = false;

        searchJiraIssues = true;
        searchJiraHistory = true;
        searchJiraAttachments = true;
        searchJiraComments = true;
        searchJiraWorkflows = false;
        
        searchBlog = false;

        searchAllSpaces = true;
        specificSpaces = Collections.emptySet();

        searchAllVersions = false;
        
        searchAllProjects = true;
        specificProjects = Collections.emptySet();

        alertConfig = new AlertingConfig();

        searchAllRepos = true;
        specificRepos = Collections.emptySet();

        historyType = BitbucketHistoryType.CURRENT;
        // Two separate now() calls, so the to-time can be a few nanoseconds after the from-time
        // rather than identical.
        historyFromDateTime = LocalDateTime.now();
        historyToDateTime = LocalDateTime.now();
        historyDepth = 1;

		onlySearchDefaultBranch = true;
        searchBitbucketComments = false;
    }

    public AtlassianSearchConfiguration() {
    }

	public boolean isSearchConfluence() {
		return searchConfluence;
	}

	public boolean isSearchJira() {
		return searchJira;
	}

	public boolean isSearchBitbucket() {
		return searchBitbucket;
	}

    public void setSearchConfluence(boolean searchConfluence) {
        this.searchConfluence = searchConfluence;
    }

    public void setSearchJira(boolean searchJira) {
        this.searchJira = searchJira;
    }

    public void setSearchBitbucket(boolean searchBitbucket) {
        this.searchBitbucket = searchBitbucket;
    }

	/**
	 * True as soon as one Confluence content kind is on; a default instance returns false because
	 * pages, blog, attachments and comments all start off. Neither the space scope nor
	 * searchConfluence is read.
	 */
	public boolean anyConfluenceSet() {
        return searchPages || searchBlog || searchConfluenceAttachments || searchConfluenceComments;
	}

    /**
     * With the defaults this returns true, since issues, history, attachments and comments start
     * on; only switching all five off, workflows included, makes it false.
     */
    public boolean anyJiraSet() {
        return searchJiraAttachments || searchJiraComments || searchJiraIssues || searchJiraWorkflows || searchJiraHistory;
	}

    /**
     * Example: after setSearchAllRepos(false) with the default empty set, 0 > 0 fails and this
     * returns false; adding one repo makes it true again. Needs specificRepos to be non-null.
     */
    public boolean anyBitbucketSet() {
        return searchAllRepos || specificRepos.size() > 0;
	}

    public boolean isSearchPages() {
        return searchPages;
    }

    public void setSearchPages(boolean searchPages) {
        this.searchPages = searchPages;
    }

    public boolean isSearchBlog() {
        return searchBlog;
    }

    public void setSearchBlog(boolean searchBlog) {
        this.searchBlog = searchBlog;
    }

    public boolean isSearchConfluenceAttachments() {
        return searchConfluenceAttachments;
    }

    public void setSearchConfluenceAttachments(boolean searchConfluenceAttachments) {
        this.searchConfluenceAttachments = searchConfluenceAttachments;
    }

    public boolean isSearchConfluenceComments() {
        return searchConfluenceComments;
    }

    public boolean isSearchAllSpaces() {
        return searchAllSpaces;
    }

    public void setSearchAllSpaces(boolean searchAllSpaces) {
        this.searchAllSpaces = searchAllSpaces;
    }

    /**
     * Returns the stored set itself; the default Collections.emptySet() rejects additions with
     * UnsupportedOperationException, so callers replace the set through setSpecificSpaces instead.
     */
    public Set<AtlassianSpace> getSpecificSpaces() {
        return specificSpaces;
    }

    public void setSpecificSpaces(Set<AtlassianSpace> specificSpaces) {
        this.specificSpaces = specificSpaces;
    }

    public void setSearchConfluenceComments(boolean searchConfluenceComments) {
        this.searchConfluenceComments = searchConfluenceComments;
    }

    public boolean isSearchAllVersions() {
        return searchAllVersions;
    }

    public void setSearchAllVersions(boolean searchAllVersions) {
        this.searchAllVersions = searchAllVersions;
    }

    public AlertingConfig getAlertConfig() {
        return alertConfig;
    }

    public void setAlertConfig(AlertingConfig alertConfig) {
        this.alertConfig = alertConfig;
    }

    public boolean isSearchJiraIssues() {
        return searchJiraIssues;
    }

    public void setSearchJiraIssues(boolean searchJiraIssues) {
        this.searchJiraIssues = searchJiraIssues;
    }

    public boolean isSearchAllProjects() {
        return searchAllProjects;
    }

    public void setSearchAllProjects(boolean searchAllProjects) {
        this.searchAllProjects = searchAllProjects;
    }

    public Set<JiraProject> getSpecificProjects() {
        return specificProjects;
    }

    public void setSpecificProjects(Set<JiraProject> specificProjects) {
        this.specificProjects = specificProjects;
    }

    public boolean isSearchJiraAttachments() {
        return searchJiraAttachments;
    }

    public void setSearchJiraAttachments(boolean searchJiraAttachments) {
        this.searchJiraAttachments = searchJiraAttachments;
    }

    public boolean isSearchJiraHistory() {
        return searchJiraHistory;
    }

    public void setSearchJiraHistory(boolean searchJiraHistory) {
        this.searchJiraHistory = searchJiraHistory;
    }

    public boolean isSearchJiraComments() {
        return searchJiraComments;
    }

    public void setSearchJiraComments(boolean searchJiraComments) {
        this.searchJiraComments = searchJiraComments;
    }

    public boolean isSearchJiraWorkflows() {
        return searchJiraWorkflows;
    }

    public void setSearchJiraWorkflows(boolean searchJiraWorkflows) {
        this.searchJiraWorkflows = searchJiraWorkflows;
    }

    public boolean isSearchAllRepos() {
        return searchAllRepos;
    }

    public void setSearchAllRepos(boolean searchAllRepos) {
        this.searchAllRepos = searchAllRepos;
    }

    public Set<BitbucketRepo> getSpecificRepos() {
        return specificRepos;
    }

    public void setSpecificRepos(Set<BitbucketRepo> specificRepos) {
        this.specificRepos = specificRepos;
    }

	public BitbucketHistoryType getHistoryType() {
		return historyType;
	}

	public void setHistoryType (BitbucketHistoryType historyType) {
		this.historyType = historyType;
	}
	
	public int getHistoryDepth() {
		return historyDepth;
	}

	/**
	 * No range check: zero or negative depths are stored as given.
	 */
	public void setHistoryDepth (int historyDepth) {
		this.historyDepth = historyDepth;
	}

	public LocalDateTime getHistoryFromDateTime() {
		return historyFromDateTime;
	}

	public void setHistoryFromDateTime (LocalDateTime historyFromDateTime) {
		this.historyFromDateTime = historyFromDateTime;
	}

	public LocalDateTime getHistoryToDateTime() {
		return historyToDateTime;
	}

	public void setHistoryToDateTime (LocalDateTime historyToDateTime) {
		this.historyToDateTime = historyToDateTime;
	}

    public boolean isSearchBitbucketComments() {
        return searchBitbucketComments;
    }

    public void setSearchBitbucketComments(boolean searchBitbucketComments) {
        this.searchBitbucketComments = searchBitbucketComments;
    }

	public boolean isSearchPullRequests() {
		return searchPullRequests;
	}

	public void setSearchPullRequests (boolean searchPullRequests) {
		this.searchPullRequests = searchPullRequests;
	}

	/**
	 * Starts true in the initializer, unlike the other Bitbucket content switches, which start
	 * false.
	 */
	public boolean isOnlySearchDefaultBranch() {
		return onlySearchDefaultBranch;
	}

	public void setOnlySearchDefaultBranch (boolean onlySearchDefaultBranch) {
		this.onlySearchDefaultBranch = onlySearchDefaultBranch;
	}
}
