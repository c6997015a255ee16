/*
 * Holds six independent on/off switches that pick which Alfresco repository areas a search covers:
 * guest home, user homes, shared space, IMAP attachments, IMAP home and sites. Each flag has a
 * plain getter and setter, with no checks and no link between flags, and toString prints all six.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import java.io.Serializable;

public class AlfrescoSearchConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    // Alfresco specific properties
    private boolean searchGuestHome;
    private boolean searchUserHomes;
    private boolean searchShared;
    private boolean searchImapAttachments;
    private boolean searchImapHome;
    private boolean searchSites;

    public boolean isSearchGuestHome() {
        return searchGuestHome;
    }

    public void setSearchGuestHome(boolean searchGuestHome) {
        this.searchGuestHome = searchGuestHome;
    }

    public boolean isSearchUserHomes() {
        return searchUserHomes;
    }

    public void setSearchUserHomes(boolean searchUserHomes) {
        this.searchUserHomes = searchUserHomes;
    }

    public boolean isSearchShared() {
        return searchShared;
    }

    public void setSearchShared(boolean searchShared) {
        this.searchShared = searchShared;
    }

    public boolean isSearchImapAttachments() {
        return searchImapAttachments;
    }

    public void setSearchImapAttachments(boolean searchImapAttachments) {
        this.searchImapAttachments = searchImapAttachments;
    }

    public boolean isSearchImapHome() {
        return searchImapHome;
    }

    public void setSearchImapHome(boolean searchImapHome) {
        this.searchImapHome = searchImapHome;
    }

    public boolean isSearchSites() {
        return searchSites;
    }

    public void setSearchSites(boolean searchSites) {
        this.searchSites = searchSites;
    }

    @Override
    public String toString() {
        // Prints name=value pairs in field order; a fresh instance gives searchGuestHome=false
        // through searchSites=false.
        return "AlfrescoSearchConfiguration{" + "searchGuestHome=" + searchGuestHome + ", searchUserHomes=" + searchUserHomes + ", searchShared=" + searchShared + ", searchImapAttachments=" + searchImapAttachments + ", searchImapHome=" + searchImapHome + ", searchSites=" + searchSites + '}';
    }

}
