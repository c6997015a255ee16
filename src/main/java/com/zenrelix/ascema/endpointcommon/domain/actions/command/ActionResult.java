/*
 * Records the outcome of actions on one path: the actions' display strings, the area, whether it
 * was a perform, and a status with reason. The public constructor starts at NA, and na, ok, ignore
 * and fail change the status later. createEmptyResult builds the value that isEmpty recognizes.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the results of taking actions on a file.
 */
public class ActionResult implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * Copied from the actions at construction, so later changes to the Action list are not
     * reflected.
     */
    private final String[] actionDisplayStrings;
    private final String path;
    private ActionResultType status;
    /**
     * Only fail sets the reason, so calling ok, ignore or na after fail keeps the earlier reason.
     */
    private String statusReason;
    private final NamedArea area;
    private final boolean isPerform;

    public enum ActionResultType {
        FAILED,
        OK,
        IGNORED,
        NA
    }

    /**
     * Leaves status and display strings null, so isEmpty, isNa and isOk need a status set first,
     * for example by ok or fail.
     */
    public ActionResult() {
        this.path = "";
        this.status = null;
        this.actionDisplayStrings = null;
        this.statusReason = "";
        this.area = null;
        this.isPerform = false;
    }

    /**
     * The actions list must be non-null because it is streamed, and the status starts as NA.
     */
    public ActionResult(final NamedArea area, final boolean isPerform, final List<Action> actions, final String path) {
        this.area = area;
        this.isPerform = isPerform;
        this.path = path;
        this.actionDisplayStrings = actionsListToString(actions);
        this.status = ActionResultType.NA;
        this.statusReason = "";
    }

    private ActionResult(final List<Action> actions, final String path, final ActionResultType status,
            final String statusReason, final NamedArea area, final boolean isPerform) {
        this.actionDisplayStrings = actionsListToString(actions);
        this.path = path;
        this.status = status;
        this.statusReason = statusReason;
        this.area = area;
        this.isPerform = isPerform;
    }

    /**
     * Empty action list, empty path, NA status, NamedArea.none() and not a perform.
     */
    public static ActionResult createEmptyResult() {
        return new ActionResult(Collections.emptyList(), "", ActionResultType.NA, "",
                NamedArea.none(), false);
    }

    @JsonIgnore
    public boolean isEmpty() {
        // isPerform and statusReason are not checked, so a perform result with no actions, an
        // empty path, NA status and area none also counts as empty.
        return actionDisplayStrings.length == 0 && path.isEmpty() && status.equals(ActionResultType.NA)
                && area.equals(NamedArea.none());
    }

    public void na() {
        this.status = ActionResultType.NA;
    }

    @JsonIgnore
    public boolean isNa() {
        return this.status.equals(ActionResultType.NA);
    }

    @JsonIgnore
    public boolean isOk() {
        return this.status.equals(ActionResultType.OK);
    }

    public void ok() {
        this.status = ActionResultType.OK;
    }

    public void ignore() {
        this.status = ActionResultType.IGNORED;
    }

    /**
     * The reason is stored as given, including null.
     */
    public void fail(final String reason) {
        this.status = ActionResultType.FAILED;
        this.statusReason = reason;
    }

    public String[] getActionDisplayStrings() {
        return actionDisplayStrings;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public String getPath() {
        return path;
    }

    public ActionResultType getStatus() {
        return status;
    }

    /**
     * Maps each action to its display string in list order; null display strings stay as null
     * entries.
     */
    private String[] actionsListToString(final List<Action> actions) {
        return actions.stream().map(actionObj -> actionObj.getDisplayString()).toArray(String[]::new);
    }

    public NamedArea getArea() {
        return area;
    }

    /**
     * Getter name is "is" followed by the field name isPerform.
     */
    public boolean isIsPerform() {
        return isPerform;
    }
}
