/*
 * Holds the endpoint-side settings of a realtime search: lists of sync and special folders plus
 * flags for external drive protection, hidden and system folder searching, and quarantine. It is a
 * mutable value object: the getters hand out the live lists and the setters store the caller's
 * references. equals and hashCode use the same six fields, so two instances with equal lists and
 * flags compare equal and hash alike.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt;

import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Endpoint specific settings for a realtime search: sync folders, special folders,
 * external drive protection, hidden/system folder searching and quarantine.
 */

public class RTEndpointSearchConfiguration implements Serializable {
	 
	private static final long serialVersionUID = 1L;
	
	private List<SyncFolder> syncFolders;
	private List<SpecialFolder> specialFolders;
	private boolean protectExternalDrives;
	
	private boolean searchHiddenFolders;
	private boolean searchSystemFolders;
	private boolean quarantine;
	
	/**
	 * Starts with empty mutable lists and all flags false; quarantine is not assigned here and
	 * takes the Java default false.
	 */
	public RTEndpointSearchConfiguration() {
		syncFolders = new ArrayList<SyncFolder>();
		specialFolders = new ArrayList<SpecialFolder>();
		protectExternalDrives = false;
		searchHiddenFolders = false; 
		searchSystemFolders = false; 
	}
	
	public List<SyncFolder> getSyncFolders() {
		return syncFolders;
	}
	/**
	 * Keeps the given list itself; if null is passed, a later addSyncFolder throws
	 * NullPointerException.
	 */
	public void setSyncFolders(List<SyncFolder> syncFolders) {
		this.syncFolders = syncFolders;
	}
		
	
	public boolean isProtectExternalDrives() {
		return protectExternalDrives;
	}
	public void setProtectExternalDrives(boolean protectExternalDrives) {
		this.protectExternalDrives = protectExternalDrives;
	}
	public List<SpecialFolder> getSpecialFolders() {
		return specialFolders;
	}
	public void setSpecialFolders(List<SpecialFolder> specialFolders) {
		this.specialFolders = specialFolders;
	}
	
	/**
	 * Converts the display name through SyncFolder.fromDisplayName and appends the result to the
	 * current list, which must be non-null and mutable.
	 */
	public void addSyncFolder(String name) {
		syncFolders.add(SyncFolder.fromDisplayName(name));
	}



    public boolean isSearchHiddenFolders() {
        return searchHiddenFolders;
    }



    public void setSearchHiddenFolders(boolean searchHiddenFolders) {
        this.searchHiddenFolders = searchHiddenFolders;
    }


    public boolean isSearchSystemFolders() {
        return searchSystemFolders;
    }


    public void setSearchSystemFolders(boolean searchSystemFolders) {
        this.searchSystemFolders = searchSystemFolders;
    }


	public boolean isQuarantine() {
		return quarantine;
	}

	public void setQuarantine(boolean quarantine) {
		this.quarantine = quarantine;
	}

	@Override
	public String toString() {
		return "RTEndpointSearchConfiguration{" +
				"syncFolders=" + syncFolders +
				", specialFolders=" + specialFolders +
				", protectExternalDrives=" + protectExternalDrives +
				", searchHiddenFolders=" + searchHiddenFolders +
				", searchSystemFolders=" + searchSystemFolders +
				", quarantine=" + quarantine +
				'}';
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Each step multiplies by 53 with int wrap-around; a fresh instance goes 7, then 372 and
		// 19717 for the two empty lists (an empty list hashes to 1), then is multiplied by 53 four
		// more times for the false flags.
		hash = 53 * hash + Objects.hashCode(this.syncFolders);
		hash = 53 * hash + Objects.hashCode(this.specialFolders);
		hash = 53 * hash + (this.protectExternalDrives ? 1 : 0);
		hash = 53 * hash + (this.searchHiddenFolders ? 1 : 0);
		hash = 53 * hash + (this.searchSystemFolders ? 1 : 0);
		hash = 53 * hash + (this.quarantine ? 1 : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RTEndpointSearchConfiguration other = (RTEndpointSearchConfiguration) obj;
		// The four flags are compared before the lists, so the list comparison runs only when all
		// flags match.
		if (this.protectExternalDrives != other.protectExternalDrives) {
			return false;
		}
		if (this.searchHiddenFolders != other.searchHiddenFolders) {
			return false;
		}
		if (this.searchSystemFolders != other.searchSystemFolders) {
			return false;
		}
		if (this.quarantine != other.quarantine) {
			return false;
		}
		if (!Objects.equals(this.syncFolders, other.syncFolders)) {
			return false;
		}
		return Objects.equals(this.specialFolders, other.specialFolders);
	}



}
