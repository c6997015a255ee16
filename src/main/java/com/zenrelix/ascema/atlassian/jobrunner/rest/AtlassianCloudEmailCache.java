package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConnectAppEmails;

/**
 * The one process-wide account id to email lookup for Atlassian Cloud (the connect app lookup of
 * ConnectAppEmails), shared by the Confluence and Jira caches.
 */
public class AtlassianCloudEmailCache extends ConnectAppEmails {

    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static final AtlassianCloudEmailCache INSTANCE = new AtlassianCloudEmailCache();

    private AtlassianCloudEmailCache() {
    }

    public static AtlassianCloudEmailCache getInstance() {
        return INSTANCE;
    }
}
