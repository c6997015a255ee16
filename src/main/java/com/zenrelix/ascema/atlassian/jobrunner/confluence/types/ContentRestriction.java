/*
 * Pairs one operation, converted from its JSON string by Operation.fromString, with an optional
 * set of user and group restrictions.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class ContentRestriction implements Serializable {
    private static final long serialVersionUID = 42L;
    private final Operation operation;
    private final UsersAndGroupsRestrictions restrictions;

    /**
     * The operation is required and getString throws JSONException when it is absent; a missing
     * restrictions object leaves the Optional empty.
     */
    ContentRestriction(JSONObject obj) {
        this.operation = Operation.fromString(obj.getString("operation"));
        JSONObject ug = obj.optJSONObject("restrictions");
        if (ug != null) {
            this.restrictions = new UsersAndGroupsRestrictions(ug);
        } else {
            this.restrictions = null;
        }
    }

    public Operation getOperation() {
        return this.operation;
    }

    public Optional<UsersAndGroupsRestrictions> getRestrictions() {
        if (this.restrictions == null) {
            return Optional.empty();
        }
        return Optional.of(this.restrictions);
    }
}
