/*
 * Plugs a FolderSearch into a file tree walk: each callback reads the search's shared fields and
 * returns how the walk goes on. Those fields are the stop flag, the folder states, the state
 * counters, the matchers and the sleep time. Folders are checked on the way in, regular files are
 * counted and handed to processFile, and tracked folders are marked finished on the way out.
 * Setting stop on the search ends the walk at the next folder or file callback.
 */
package unnamed;

import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Walks one sub folder tree of a FolderSearch: skips the folders the search ignores and those a
 * resumed search finished before, passes matching files to the search and marks the tracked
 * folders finished.
 */
public class FolderTreeVisitor extends SimpleFileVisitor<Path> {

    private static final Logger LOG = LogManager.getLogger();
    private final FolderSearch search;

    public FolderTreeVisitor(FolderSearch search) {
        this.search = search;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        if (search.stop) {
            return FileVisitResult.TERMINATE;
        }
        if (!search.shouldSearchFolder(dir)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        // Folder states are keyed by the absolute path string, the same key postVisitDirectory
        // uses; an untracked folder gives null and is walked.
        SearchFolderState state = search.folderStates.get(dir.toAbsolutePath().toString());
        if (state != null && state.isComplete()) {
            LOG.info("skipping already processed {}", dir);
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (search.stop) {
            return FileVisitResult.TERMINATE;
        }
        // Anything that is not a regular file, such as a link the walk does not follow, is neither
        // counted nor searched.
        if (!attrs.isRegularFile()) {
            return FileVisitResult.CONTINUE;
        }
        // Every regular file is counted with its size, even one that matches neither test below.
        search.searchState.fileProcessed(attrs.size());
        Path filename = file.getFileName();
        // A content match is tried first; the name pattern is tried only when it fails, and
        // processFile gets true only for a file matched by its name alone.
        if (search.isMatchingFile(file, attrs)) {
            search.processFile(file, attrs, false);
        } else if (filename != null && search.filenamePatternMatcher.matches(filename.toString())) {
            search.processFile(file, attrs, true);
        }
        // A non-zero pause throttles the walk; an interrupt restores the thread's flag and ends
        // the walk instead of going on.
        if (search.sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(search.sleepBetweenFilesMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return FileVisitResult.TERMINATE;
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // an unreadable file or folder does not end the walk
        LOG.info("Can't read {}: {}", file, exc.getMessage());
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
        if (search.stop) {
            return FileVisitResult.TERMINATE;
        }
        SearchFolderState state = search.folderStates.get(dir.toAbsolutePath().toString());
        // Only a tracked folder not yet complete is updated, so the completed count rises at most
        // once per folder; the state is told whether the folder was walked without an error.
        if (state != null && !state.isComplete()) {
            state.setFolderSearchFinished(exc == null);
            search.completedFolderCount++;
        }
        return FileVisitResult.CONTINUE;
    }
}
