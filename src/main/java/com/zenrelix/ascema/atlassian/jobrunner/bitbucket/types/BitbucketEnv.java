package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

/**
 * Where a repository's links point: the server's web root and the prefix of its REST URLs.
 */
public class BitbucketEnv {
    private final boolean isOnPrem;
    private final String bitbucketHost;
    private final String bitbucketServerUrlPrefix;

    /**
     * Nothing is checked here. Null values are kept as given.
     */
    public BitbucketEnv(boolean isOnPrem, String bitbucketHost, String bitbucketServerUrlPrefix) {
        this.isOnPrem = isOnPrem;
        this.bitbucketHost = bitbucketHost;
        this.bitbucketServerUrlPrefix = bitbucketServerUrlPrefix;
    }

    /**
     * Returns the first constructor flag as given.
     */
    public boolean isIsOnPrem() {
        return isOnPrem;
    }

    public String getBitbucketHost() {
        return bitbucketHost;
    }

    public String getBitbucketServerUrlPrefix() {
        return bitbucketServerUrlPrefix;
    }
}
