/*
 * Finds the native git executable by running "where" on Windows or "which" elsewhere, and keeps
 * the first path reported. getGitClientPath caches only a successful result; a null from a failed
 * lookup triggers a new search on the next call.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeGitClientFinder {

    private static final Logger LOG = Logger.getLogger(NativeGitClientFinder.class.getName());
    private Path path = null;

    /**
     * Synchronized so that concurrent first callers do not start several lookups or overwrite each
     * other's result.
     */
    public synchronized Path getGitClientPath() {
        // Also true after a failed lookup, so a failure is retried instead of cached.
        if (path == null) {
            path = lookForGitInPath();
        }
        return path;
    }

    private Path lookForGitInPath() {
        // on failure just give up and return null instead of throwing an exception
        String git = "git";

        ProcessBuilder pb = new ProcessBuilder(Platform.isWindows() ? "where" : "which", git);
        Path foundProgram = null;
        try {

            Process proc = pb.start();
            // Waits for the lookup to exit; exit code 0 means the program was found on the PATH.
            int errCode = proc.waitFor();
            if (errCode == 0) {

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                    // Only the first line is read. When "where" lists several matches, the first
                    // one wins.
                    foundProgram = Paths.get(reader.readLine());
                }

                LOG.log(Level.INFO, "{0} has been found at : {1}", new Object[]{git, foundProgram});

            } else {
                LOG.log(Level.WARNING, "{0} not in PATH", git);
            }
        } catch (IOException | InterruptedException ex) {
            // On an I/O or interrupt failure, the method returns null rather than throwing.
            LOG.log(Level.WARNING, "Something went wrong while searching for {0}", git);
        }

        return foundProgram;
    }
}
