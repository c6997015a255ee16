/*
 * Base for classes that carry out actions on a work package. It keeps the package and the store of
 * performed actions, and reads the job's ignore-path settings once so subclasses can ask whether a
 * host and path are excluded; the answer is false when none are set.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;

import java.util.Optional;

public class BaseActionator {
    protected final WorkPackage workPack;
    private final Optional<ActionIgnorePaths> optIgnorePaths;
    protected final IActionsPerformedStore actionsPerformedStore;

    protected BaseActionator(WorkPackage wp, IActionsPerformedStore store) {
        this.workPack = wp;
        this.actionsPerformedStore = store;
        this.optIgnorePaths = workPack.job().getActionIgnorePathsOpt();
    }
    
    protected boolean isActionIgnorePath(String host, String path) {
        if (optIgnorePaths.isPresent()) {
            return optIgnorePaths.get().isIgnore(host, path);
        } else {
            return false;
        }
    }
    
}
