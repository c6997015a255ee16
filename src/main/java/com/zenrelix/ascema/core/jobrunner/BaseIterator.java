/*
 * Holds the filters a folder walk applies to each file: creation and modification date ranges,
 * extension matching and filename patterns, all built once from a SearchFilterCommon. Subclasses
 * call datesOK per file, read sleepBetweenFilesMs and searchState, and poll the volatile stop flag
 * that stop sets, possibly from another thread.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseIterator implements IStoppable {
    private static final Logger LOG = Logger.getLogger(BaseIterator.class.getName());

    public final int sleepBetweenFilesMs;

    protected final ExtensionMatcher extensionMatcher;
    public final FilenamePatternMatcher filenamePatternMatcher;

    protected final Instant startModify;
    protected final Instant endModify;
    protected final Instant startCreate;
    protected final Instant endCreate;

    public final SearchFolderState searchState;

    // Stoppable from other threads
    public volatile boolean stop = false;
    protected StopReason stopReason;

    public BaseIterator(int sleepBetweenFilesMs, SearchFilterCommon searchConfig,
            SearchFolderState progress) {
        this.sleepBetweenFilesMs = sleepBetweenFilesMs;
        this.searchState = progress;

        // DATES
        Optional<LocalDate> startcreateday = searchConfig.getStartCreateDate();
        if (startcreateday.isPresent()) {
            // Start dates become the first instant of their day and end dates the last, so a range
            // from one day to the same day covers that whole day; an absent date leaves its bound
            // null, meaning unbounded on that side.
            startCreate = SearchFilterCommon.dateToInstantAtStartOfDay(startcreateday.get());
        } else {
            startCreate = null;
        }

        Optional<LocalDate> endcreateday = searchConfig.getEndCreateDate();
        if (endcreateday.isPresent()) {
            endCreate = SearchFilterCommon.dateToInstantAtEndOfDay(endcreateday.get());
        } else {
            endCreate = null;
        }

        Optional<LocalDate> startday = searchConfig.getStartModifyDate();
        if (startday.isPresent()) {
            startModify = SearchFilterCommon.dateToInstantAtStartOfDay(startday.get());
        } else {
            startModify = null;
        }

        Optional<LocalDate> endday = searchConfig.getEndModifyDate();
        if (endday.isPresent()) {
            endModify = SearchFilterCommon.dateToInstantAtEndOfDay(endday.get());
        } else {
            endModify = null;
        }

        // Extensions
        this.extensionMatcher = new ExtensionMatcher(
                searchConfig.isAllFileExtensions(), searchConfig.getExtensions());

        // File PATTERN
        this.filenamePatternMatcher = new FilenamePatternMatcher(
                searchConfig.getPatterns());
    }

    /**
     * Filter by date if they exist.
     */
    protected boolean datesOK(Instant ftModify, Instant ftCreate) {
        // LT
        if (startModify != null && startModify.isAfter(ftModify)) {
            // Bounds are inclusive because isAfter and isBefore are strict: a file modified
            // exactly at startModify passes, while one a nanosecond earlier returns false here.
            return false;
        }
        // GT
        if (endModify != null && endModify.isBefore(ftModify)) {
            return false;
        }
        // LT
        if (startCreate != null && startCreate.isAfter(ftCreate)) {
            return false;
        }
        // GT
        if (endCreate != null && endCreate.isBefore(ftCreate)) {
            return false;
        }

        // Reached when every bound is null or satisfied, so with no dates configured every file
        // passes.
        return true;
    }

    @Override
    public void stop(StopReason reason, String errorMessage) {
        LOG.log(Level.INFO, "Stopping {0} {1}", new Object[]{
            getLoggingName(), reason
        });
        // The reason is written before the volatile write to stop, so a thread that reads stop as
        // true also sees this reason.
        this.stopReason = reason;
        stop = true;
    }

    /**
     * Used in the stop log message to tell iterators apart.
     */
    public abstract String getLoggingName();
}
