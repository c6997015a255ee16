/*
 * Gives Google iterators the user or group they walk, a trace-log flag and conversions from
 * java.time values to the Google client DateTime used in API queries. Subclasses supply
 * getContent, which turns confirm info into the raw bytes of an item.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.google.api.client.util.DateTime;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * google iterator
 * adds common functionality
 * e.g. trace log
 *
 */
public abstract  class BaseGoogleIterator  extends BaseIterator {

    
    protected final UserOrGroup userOrGroup;

    /**
     * Read from the settings once per instance, when the iterator is constructed.
     */
    protected boolean TRACE_LOG = SettingsFile.getInstance().getLogAllFiles();

    
    public BaseGoogleIterator(UserOrGroup userOrGroup, int sleepBetweenFilesMs, SearchFilterCommon searchConfig, SearchFolderState searchState) {
        super(sleepBetweenFilesMs,searchConfig, searchState);
        this.userOrGroup = userOrGroup;
    }



    public abstract byte[] getContent(GoogleConfirmInfo confirmInfo);
    
    
    protected String getId() {
        return userOrGroup.getId();
    }
    
    /**
     * The email doubles as the display name; no separate name is read.
     */
    protected String getDisplayName() {
        return userOrGroup.getEmail();
    }

    
    protected String getEmail() {
        return userOrGroup.getEmail();
    }

    
    protected DateTime instantToDateTime(Instant instant) {
        Date d = Date.from(instant);
        return new DateTime(d);
    }

    
    protected DateTime localDateToDateTimeAtStartOfDay(LocalDate date) {
        LocalDateTime dt = date.atStartOfDay();
        // Midnight is taken in UTC, not the local zone, so a LocalDate d becomes d at 00:00Z
        // whatever the machine's time zone.
        Date d = Date.from(dt.toInstant(ZoneOffset.UTC));
        return new DateTime(d);
    }

    
    protected DateTime localDateToDateTimeAtEndOfDay(LocalDate date) {
        // The end is the next day's midnight UTC, an exclusive bound, so start and end of the same
        // date lie exactly 24 hours apart.
        LocalDateTime dt = date.plusDays(1).atStartOfDay();
        Date d = Date.from(dt.toInstant(ZoneOffset.UTC));
        return new DateTime(d);
    }


}
