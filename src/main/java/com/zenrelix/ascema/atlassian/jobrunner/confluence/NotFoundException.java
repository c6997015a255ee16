/*
 * Checked exception carrying only a message; the runner catches it when an attachment download
 * fails.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

public class NotFoundException extends Exception {
private static final long serialVersionUID = 42L;

    public NotFoundException(String message) {
        super(message);
    }
    
}
