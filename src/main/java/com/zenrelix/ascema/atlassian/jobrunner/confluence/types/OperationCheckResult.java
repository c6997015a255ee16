/*
 * Pairs an operation with the kind of target it applies to, both read from a JSON object.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

public class OperationCheckResult implements Serializable {
    
    private static final long serialVersionUID = 42L;
    
    private final Operation operation;
    private final TargetType targetType;
    

    public OperationCheckResult(JSONObject obj) {
        // Both keys are required: a missing one throws JSONException, while an unrecognised value
        // becomes UNKNOWN.
        this.operation = Operation.fromString(obj.getString("operation"));
        this.targetType = TargetType.fromString(obj.getString("targetType"));
    }

    public Operation getOperation() {
        return operation;
    }

    public TargetType getTargetType() {
        return targetType;
    }
    
}
