/*
 * Command carrying an action collection, the verb, the path data, the result ids, the device id
 * and a task template id. Fields are final and only read through getters. The public constructors
 * fix the command type to PERFORM_ACTIONS, while the protected one lets subclasses such as
 * DeferredActionCommand pass their own type.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;

import java.util.ArrayList;
import java.util.List;

public class ActionsCommand extends BaseCommand {

    private static final long serialVersionUID = 42L;
    
    /**
     * Stored as given without copying, so getResultIds hands out the same list the caller passed
     * in.
     */
    private final List<Long> resultIds;
    private final String deviceId;
    /**
     * Holds the constructor's taskId argument.
     */
    private final String originalTaskTemplateId;
    private final ActionVerb method;
    private final ActionCollection actions;
    private final ActionData paths;
    
    /**
     * Gives an empty result id list and the PERFORM verb, leaving device, task, actions and paths
     * null.
     */
    public ActionsCommand() {
        super(CommandType.PERFORM_ACTIONS);
        this.resultIds = new ArrayList<>();
        this.deviceId = null;
        this.originalTaskTemplateId = null;
        this.method = ActionVerb.PERFORM;
        this.actions = null;
        this.paths = null;
        
    }
    
    public ActionsCommand(final ActionData paths,
            final ActionCollection actions,
            final ActionVerb method,
            final String taskId,
            final List<Long> resultIds,
            final String deviceId) {
        super(CommandType.PERFORM_ACTIONS);
        this.paths = paths;
        this.actions = actions;
        this.resultIds = resultIds;
        this.deviceId = deviceId;
        this.originalTaskTemplateId = taskId;
        this.method = method;
    }

    /**
     * Same as the public constructor but with the command type chosen by the caller.
     */
    protected ActionsCommand(final ActionData paths,
            final ActionCollection actions,
            final ActionVerb method,
            final String taskId,
            final List<Long> resultIds,
            final String deviceId,
            final CommandType type) {
        super(type);
        this.paths = paths;
        this.actions = actions;
        this.resultIds = resultIds;
        this.deviceId = deviceId;
        this.originalTaskTemplateId = taskId;
        this.method = method;
    }

    public List<Long> getResultIds() {
        return resultIds;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOriginalTaskTemplateId() {
        return originalTaskTemplateId;
    }

    public ActionVerb getMethod() {
        return method;
    }

    public ActionCollection getActions() {
        return actions;
    }

    public ActionData getPaths() {
        return paths;
    }

}
