/*
 * Holds the options for a search across Office 365: which content kinds to scan (chat, mail,
 * notes, sites, drives, calendar, teams) and whether to cover all users and groups or chosen ones.
 * The initializer switches off every content kind it lists and turns on all-users and all-groups,
 * while the specific sets are left null. The remaining members are accessors that store values
 * unchecked.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.Set;

public class O365SearchConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean searchChat;
    private boolean searchCalendar;
    private boolean searchDrives;
    private boolean searchMail;
    private boolean searchNotes;
	private boolean searchSites;
	/**
	 * Not set in the initializer; starts false by Java default, like the flags the initializer
	 * sets explicitly.
	 */
	private boolean searchTeams;

    private boolean searchAllUsers;
    /**
     * Both specific sets stay null until a setter supplies one, so callers reading them must
     * handle null.
     */
    private Set<CloudUser> specificUsers;
	private boolean searchAllGroups;
	private Set<CloudGroup> specificGroups;

    {
        searchChat = false;
        searchMail = false;
        searchNotes = false;
		searchSites = false;
        searchDrives = false;
        searchCalendar = false;
		searchAllGroups = true;
        searchAllUsers = true;
    }

    public O365SearchConfiguration() {
    }

    public boolean isSearchChat() {
        return searchChat;
    }

    public void setSearchChat(boolean searchChat) {
        this.searchChat = searchChat;
    }

    public boolean isSearchDrives() {
        return searchDrives;
    }

    public void setSearchDrives(boolean searchDrives) {
        this.searchDrives = searchDrives;
    }

    public boolean isSearchMail() {
        return searchMail;
    }

    public void setSearchMail(boolean searchMail) {
        this.searchMail = searchMail;
    }

    public boolean isSearchNotes() {
        return searchNotes;
    }

    public void setSearchNotes(boolean searchNotes) {
        this.searchNotes = searchNotes;
    }

    public boolean isSearchCalendar() {
        return searchCalendar;
    }

    public void setSearchCalendar(boolean searchCalendar) {
        this.searchCalendar = searchCalendar;
    }

	public boolean isSearchSites() {
		return searchSites;
	}

	public void setSearchSites(boolean searchSites) {
		this.searchSites = searchSites;
	}

	public boolean isSearchTeams() {
		return searchTeams;
	}

	public void setSearchTeams(boolean searchTeams) {
		this.searchTeams = searchTeams;
	}

	public boolean isSearchAllUsers() {
        return searchAllUsers;
    }

    public void setSearchAllUsers(boolean searchAllUsers) {
        this.searchAllUsers = searchAllUsers;
    }

    /**
     * Returns the stored set itself, not a copy, and null on a fresh instance.
     */
    public Set<CloudUser> getSpecificUsers() {
        return specificUsers;
    }

    public void setSpecificUsers(Set<CloudUser> specificUsers) {
        this.specificUsers = specificUsers;
    }

	public boolean isSearchAllGroups() {
		return searchAllGroups;
	}

	public void setSearchAllGroups(boolean searchAllGroups) {
		this.searchAllGroups = searchAllGroups;
	}

	public Set<CloudGroup> getSpecificGroups() {
		return specificGroups;
	}

	public void setSpecificGroups(Set<CloudGroup> specificGroups) {
		this.specificGroups = specificGroups;
	}

    @Override
    public String toString() {
        // Prints the chat, drives, mail, notes and sites flags plus the user scope; calendar,
        // teams and the group scope are not part of the text.
        return "O365SearchConfiguration{" + "searchChat=" + searchChat + ", searchDrives=" + searchDrives + ", searchMail=" + searchMail + ", searchNotes=" + searchNotes + ", searchSites=" + searchSites + ", searchAllUsers=" + searchAllUsers + ", specificUsers=" + specificUsers + '}';
    }

}
