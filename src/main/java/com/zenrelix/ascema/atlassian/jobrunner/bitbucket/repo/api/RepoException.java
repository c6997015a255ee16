package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

/**
 * A failure of a local repository operation (clone, fetch, open, git command).
 */
public class RepoException extends Exception {
    private static final long serialVersionUID = 1L;

    public RepoException(String message) {
        super(message);
    }

    /**
     * Exception(Throwable) sets the message to the cause's toString.
     */
    public RepoException(Throwable cause) {
        super(cause);
    }

    public RepoException(String message, Throwable cause) {
        super(message, cause);
    }
}
