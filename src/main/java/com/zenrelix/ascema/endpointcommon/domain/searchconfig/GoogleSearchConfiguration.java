/*
 * Holds the options for a search across a Google account: which content kinds to scan (mail,
 * drives, calendar, documents, spreadsheets, presentations) and whether to cover all users and
 * groups or chosen ones. The initializer turns mail, drives and calendar off and both all-users
 * and all-groups on, while the specific sets are left null. The other members are accessors that
 * store values unchecked, and toString prints every field.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.Set;

public class GoogleSearchConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The three document-type flags are not in the initializer and start false by Java default.
     */
    private boolean searchCalendar;
    private boolean searchDrives;
    private boolean searchMail;
    private boolean searchGoogleDocs;
    private boolean searchGoogleSpreadSheet;
    private boolean searchGooglePresentation;

    /**
     * Scope pairs: an all-flag plus a set of chosen members; both sets are null until a setter
     * supplies one, so code reading them must handle null.
     */
    private boolean searchAllUsers;
    private Set<CloudUser> specificUsers;
    private boolean searchAllGroups;
    private Set<CloudGroup> specificGroups;

    {
        searchMail = false;
        searchDrives = false;
        searchCalendar = false;
        searchAllGroups = true;
        searchAllUsers = true;
    }

    public GoogleSearchConfiguration() {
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

    public boolean isSearchCalendar() {
        return searchCalendar;
    }

    public void setSearchCalendar(boolean searchCalendar) {
        this.searchCalendar = searchCalendar;
    }

    public boolean isSearchAllUsers() {
        return searchAllUsers;
    }

    public void setSearchAllUsers(boolean searchAllUsers) {
        this.searchAllUsers = searchAllUsers;
    }

    /**
     * Returns the stored reference, which is null on a fresh instance.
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

    /**
     * Same as getSpecificUsers: null until setSpecificGroups is called.
     */
    public Set<CloudGroup> getSpecificGroups() {
        return specificGroups;
    }

    public void setSpecificGroups(Set<CloudGroup> specificGroups) {
        this.specificGroups = specificGroups;
    }

    public boolean isSearchGoogleDocs() {
        return searchGoogleDocs;
    }

    public void setSearchGoogleDocs(boolean searchGoogleDocs) {
        this.searchGoogleDocs = searchGoogleDocs;
    }

    public boolean isSearchGoogleSpreadSheet() {
        return searchGoogleSpreadSheet;
    }

    public void setSearchGoogleSpreadSheet(boolean searchGoogleSpreadSheet) {
        this.searchGoogleSpreadSheet = searchGoogleSpreadSheet;
    }

    public boolean isSearchGooglePresentation() {
        return searchGooglePresentation;
    }

    public void setSearchGooglePresentation(boolean searchGooglePresentation) {
        this.searchGooglePresentation = searchGooglePresentation;
    }

    @Override
    public String toString() {
        // Null sets print as "null"; otherwise the Set's own toString lists its members.
        return "GoogleSearchConfiguration{" + "searchCalendar=" + searchCalendar + ", searchDrives=" + searchDrives + ", searchMail=" + searchMail + ", searchGoogleDocs=" + searchGoogleDocs + ", searchGoogleSpreadSheet=" + searchGoogleSpreadSheet + ", searchGooglePresentation=" + searchGooglePresentation + ", searchAllUsers=" + searchAllUsers + ", specificUsers=" + specificUsers + ", searchAllGroups=" + searchAllGroups + ", specificGroups=" + specificGroups + '}';
    }

}
