/*
 * Actions command of type PERFORM_DEFERRED_ACTION that also carries a deferred id and the confirm
 * command it belongs to. Its full constructor takes confirmCommand and defId between actions and
 * method, an order that differs from ActionsCommand, and passes the rest up unchanged.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;

import java.util.List;

/**
 * An actions command to be run deferred, carrying the confirm command it
 * belongs to.
 */
public class DeferredActionCommand extends ActionsCommand {

    private static final long serialVersionUID = 42L;

    /**
     * Set to 0 by the no-argument constructor, otherwise to the defId passed in.
     */
    private final Long deferredId;
    private final ConfirmCommand confirmCommand;

    public DeferredActionCommand(final ActionData paths,
            final ActionCollection actions,
            final ConfirmCommand confirmCommand,
            final Long defId,
            final ActionVerb method,
            final String taskId,
            final List<Long> resultId,
            final String deviceId
    ) {
        super(paths, actions, method, taskId, resultId, deviceId, CommandType.PERFORM_DEFERRED_ACTION);
        this.deferredId = defId;
        this.confirmCommand = confirmCommand;
    }
    
    /**
     * Uses an empty ActionCollection, the PERFORM verb and empty task and device ids, with null
     * paths, result ids and confirm command.
     */
    public DeferredActionCommand() {
        super(null, new ActionCollection(), ActionVerb.PERFORM, "", null, "",
                CommandType.PERFORM_DEFERRED_ACTION);
        this.deferredId = 0L;
        this.confirmCommand = null;
    }
    
    public Long getDeferredId() {
        return deferredId;
    }

    public ConfirmCommand getConfirmCommand() {
        return confirmCommand;
    }


}
