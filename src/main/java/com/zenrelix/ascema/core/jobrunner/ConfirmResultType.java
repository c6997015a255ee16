package com.zenrelix.ascema.core.jobrunner;

/**
 * Possible results of confirming that search results were inserted.
 *
 */
public enum ConfirmResultType {

    /**
     * Everything worked ok.
     */
    ALL_OK_RESULTS_NOT_CHANGED,
    /**
     * Everything worked ok.
     */
    ALL_OK,
    /**
     * Results were inserted - but not all.
     */
    SOME_FAILED,
    /**
     * All failed - results were not changed.
     */
    ALL_FAILED_RESULTS_NOT_CHANGED,
    /**
     * Keep searching from checkpoint. The server is not in sync.
     */
    CHECK_FLAG
}
