package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;

/**
 * Iterator that can also fetch the content of an O365 item, so the job runner
 * can retrieve it when building a retrieval result.
 */
public abstract class BaseO365Iterator extends BaseIterator {

    /**
     * Read once per iterator instance from the settings file, so a settings change only affects
     * iterators created afterwards.
     */
    protected boolean TRACE_LOG = SettingsFile.getInstance().getLogAllFiles();
    
    public BaseO365Iterator(int sleepBetweenFilesMs, SearchFilterCommon searchConfig, SearchFolderState searchState){
        super(sleepBetweenFilesMs, searchConfig, searchState);
    }
    
    /**
     * Returns the raw bytes for the item named by confirmInfo; a null or empty array makes the
     * runner skip the retrieval result for that part.
     */
    public abstract byte[] getContent(O365ConfirmInfo confirmInfo);
    
}
