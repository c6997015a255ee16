/*
 * Describes one space permission from JSON: two access flags, plus an optional operation check and
 * an optional set of user and group subjects. Each nested part is parsed only when its key holds
 * an object.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class SpacePermission implements Serializable {
    
    private static final long serialVersionUID = 42L;
    
    private boolean unlicensedAccess;
    private boolean anonymousAccess;
    private Optional<OperationCheckResult> operation = Optional.empty();
    private Optional<UsersAndGroupsRestrictions> subjects = Optional.empty();

    public SpacePermission(JSONObject obj) {
        // optBoolean gives false when a flag is absent, so a missing flag reads as no access.
        this.anonymousAccess = obj.optBoolean("anonymousAccess");
        this.unlicensedAccess = obj.optBoolean("unlicensedAccess");
        
        // A missing "operation" leaves the Optional empty, but a present one must have both
        // operation and targetType keys or OperationCheckResult throws.
        JSONObject op = obj.optJSONObject("operation");
        if (op != null) {
            this.operation = Optional.of(new OperationCheckResult(op));
        }
        
        op = obj.optJSONObject("subjects");
        if (op != null) {
            this.subjects = Optional.of(new UsersAndGroupsRestrictions(op));
        }
    }

    public boolean isAnonymousAccess() {
        return anonymousAccess;
    }

    public boolean isUnlicensedAccess() {
        return unlicensedAccess;
    }

    public Optional<OperationCheckResult> getOperation() {
        return operation;
    }

    public Optional<UsersAndGroupsRestrictions> getSubjects() {
        return subjects;
    }
    
}
