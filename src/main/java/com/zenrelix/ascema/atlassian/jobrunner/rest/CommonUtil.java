package com.zenrelix.ascema.atlassian.jobrunner.rest;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Small helpers shared by the Atlassian clients.
 */
public class CommonUtil {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CommonUtil() {
    }

    /**
     * Reduces a URL to its scheme, host and port, e.g. "https://bitbucket.org/team/repo/" gives
     * "https://bitbucket.org". A string that is not such a URL comes back unchanged.
     */
    public static String getDomainName(String url) {
        try {
            URI uri = new URI(url.trim());
            // A string without scheme or host, e.g. "bitbucket.org/team", comes back as given,
            // untrimmed.
            if (uri.getScheme() == null || uri.getHost() == null) {
                return url;
            }
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (URISyntaxException ex) {
            return url;
        }
    }
}
