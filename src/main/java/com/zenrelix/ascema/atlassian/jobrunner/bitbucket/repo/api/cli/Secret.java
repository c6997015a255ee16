package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.cli;

import java.io.Serializable;

/**
 * A password or token that does not show its value in logs or toString.
 */
public final class Secret implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String value;

    public Secret(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Always the same mask, so the value never shows through string joins or logging.
        return "****";
    }
}
