/*
 * Declares only a logger; it has no fields or methods that act.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import java.util.logging.Logger;

public class CopyAction
{
    private final static Logger LOG
            = Logger.getLogger(CopyAction.class.getName());

}
