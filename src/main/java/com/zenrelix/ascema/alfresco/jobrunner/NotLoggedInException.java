/*
 * Checked exception, with no message or cause, meaning that no authenticated REST connection is
 * available.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

public class NotLoggedInException extends Exception {
}
