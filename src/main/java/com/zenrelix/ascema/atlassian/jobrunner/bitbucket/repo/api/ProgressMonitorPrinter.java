/*
 * Implements the JGit ProgressMonitor interface by logging each progress event at INFO level. It
 * never asks JGit to cancel.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jgit.lib.ProgressMonitor;

public class ProgressMonitorPrinter implements ProgressMonitor {
    private static final Logger LOG = Logger.getLogger(ProgressMonitorPrinter.class.getName());
   
    private final String name;

    public ProgressMonitorPrinter(final String name) {
        this.name = name;
    }

    @Override
    public void start(final int totalTasks) {
        LOG.log(Level.INFO, "Starting work on {0} tasks", totalTasks);
    }

    @Override
    public void beginTask(final String title, final int totalWork) {
         LOG.log(Level.INFO, "Start {0}: {1}", new Object[]{title, totalWork});
    }

    @Override
    public void update(final int completed) {
        // JGit passes the units finished since the previous update, not a running total.
        LOG.log(Level.INFO, "completed {0}", completed);
    }

    @Override
    public void endTask() {
        LOG.log(Level.INFO, "done");
    }

    @Override
    public boolean isCancelled() {
        // Always false, so JGit never stops an operation on this monitor's behalf.
        return false;
    }

    @Override
    public void showDuration(final boolean enabled) {
    }
}
