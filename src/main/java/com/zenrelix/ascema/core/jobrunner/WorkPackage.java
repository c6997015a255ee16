package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.jobrunner.pauseresume.ISearchStateManager;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;

import java.util.Optional;

/**
 * The 'thrashy list' of parameters needed to run most tasks.
 */
public record WorkPackage(
        ISearchStateManager searchMgr,
        Job job,
        Optional<ServerUIDetails> uidetails,
        IEndpointClientFac con) {

}
