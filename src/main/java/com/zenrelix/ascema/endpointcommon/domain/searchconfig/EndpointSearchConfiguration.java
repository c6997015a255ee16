package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where an endpoint or file server search looks: the paths to search (none means every local
 * drive), the paths to leave out, and whether hidden and system folders are searched.
 */
public class EndpointSearchConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Empty lists by default, so the no-argument form searches every local drive and leaves
     * nothing out.
     */
    private List<String> includePaths = new ArrayList<>();
    private List<String> excludePaths = new ArrayList<>();
    private boolean searchHiddenFolders;
    private boolean searchSystemFolders;

    public EndpointSearchConfiguration() {
    }

    /**
     * Stores the lists as given: a null stays null, and later changes the caller makes to a list
     * show through.
     */
    public EndpointSearchConfiguration(List<String> includePaths, List<String> excludePaths,
            boolean searchHiddenFolders, boolean searchSystemFolders) {
        this.includePaths = includePaths;
        this.excludePaths = excludePaths;
        this.searchHiddenFolders = searchHiddenFolders;
        this.searchSystemFolders = searchSystemFolders;
    }

    public List<String> getIncludePaths() {
        return includePaths;
    }

    public List<String> getExcludePaths() {
        return excludePaths;
    }

    public boolean isSearchHiddenFolders() {
        return searchHiddenFolders;
    }

    public boolean isSearchSystemFolders() {
        return searchSystemFolders;
    }
}
