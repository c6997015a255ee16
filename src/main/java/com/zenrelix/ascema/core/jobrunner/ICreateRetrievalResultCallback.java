package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;

import java.util.Optional;

/**
 * Callback to create a RetrievalResult. If it is empty, we had an error,
 * e.g. password protected file during retrieval search.
 */
@FunctionalInterface
public interface ICreateRetrievalResultCallback {

    public Optional<RetrievalResult> createRetrievalResultCallback(final FileInfoSubPart subPart, final String partName);
}
