/*
 * Holds an ordered list of actions together with flags for automatic apply, automatic undo and
 * deferred apply, plus a deferred time. Area queries filter the list through ActionType.appliesTo.
 * The NamedArea overloads go through the area's cloud area type. The DeviceType overload expands a
 * device type into its cloud platform area types and asks the area-type overload for each one. The
 * display name is built from the actions' display strings on first request and then stored.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions;

import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTime;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionCollection implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean applyAutomatically;
    private boolean undoAutomatically;
    private boolean applyActionsDeferred;
    private DeferredTime deferredTime;

    /**
     * Returned as is by getActions, so callers that change that list change this collection.
     */
    private final List<Action> actions = new ArrayList<>();
    /**
     * An empty or null name means it has not been built yet, and getActionDisplayName fills it
     * from the actions.
     */
    private String actionDisplayName = "";

    public ActionCollection() {
    }

    public void addAction(final Action act) {
        actions.add(act);
    }

    public List<Action> getActions() {
        return actions;
    }

    public boolean isApplyAutomatically() {
        return applyAutomatically;
    }

    public void setApplyAutomatically(final boolean apply) {
        applyAutomatically = apply;
    }

    public boolean isUndoAutomatically() {
        return undoAutomatically;
    }

    public void setUndoAutomatically(final boolean undo) {
        undoAutomatically = undo;
    }

    public boolean isApplyActionsDeferred() {
        return applyActionsDeferred;
    }

    public void setApplyActionsDeferred(final boolean applyActionsDeferred) {
        this.applyActionsDeferred = applyActionsDeferred;
    }

    public DeferredTime getDeferredTime() {
        return deferredTime;
    }

    public void setDeferredTime(final DeferredTime deferredTime) {
        this.deferredTime = deferredTime;
    }

    /**
     * Returns the display strings of matching actions in list order, or an empty list when none
     * match.
     */
    public List<String> getActionDisplayNameForArea(final NamedArea area) {
        final List<String> ret = new ArrayList<>();
        if (actions != null && !actions.isEmpty()) {
            for (final Action a : actions) {
                if (ActionType.appliesTo(a.getType(), area)) {
                    ret.add(a.getDisplayString());
                }
            }
        }
        return ret;
    }

    public String getActionDisplayName() {
        // The name is built only when there are actions and no stored name. Each display string
        // gets a trailing space, so actions shown as "Tag" and "Move" give "Tag Move ". Actions
        // added after the first build are not reflected until the name is reset to null or empty.
        if (actions != null && !actions.isEmpty()
                && (actionDisplayName == null || actionDisplayName.isEmpty())) {
            final StringBuilder builder = new StringBuilder();
            for (final Action a : actions) {
                builder.append(a.getDisplayString()).append(" ");
            }
            actionDisplayName = builder.toString();
        }
        return actionDisplayName;
    }

    /**
     * A non-empty name here replaces the built one, while null or empty lets the next get rebuild
     * it.
     */
    public void setActionDisplayName(final String actionDisplayName) {
        this.actionDisplayName = actionDisplayName;
    }

    public boolean hasActions() {
        return !actions.isEmpty();
    }

    /**
     * devType must not be null, because a switch on a null enum throws NullPointerException.
     * Device types other than the four listed leave the array empty and give false. Otherwise the
     * result is true as soon as one area type has a matching action.
     */
    public boolean hasActions(final DeviceType devType) {
        CloudPlatformAreaType[] all = {};
        switch (devType) {
            case ALFRESCO:
                all = CloudPlatformAreaType.getAllForAlfresco();
                break;
            case ATLASSIAN:
                all = CloudPlatformAreaType.getAllForAtlassian();
                break;
            case GOOGLE:
                all = CloudPlatformAreaType.getAllForGoogle();
                break;
            case O365:
                all = CloudPlatformAreaType.getAllForO365();
                break;
            default:
                break;
        }
        if (all.length > 0) {
            for (final CloudPlatformAreaType t : all) {
                if (hasActions(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops at the first action whose type applies to the area.
     */
    public boolean hasActions(final NamedArea area) {
        for (final Action a : actions) {
            if (ActionType.appliesTo(a.getType(), area)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasActions(final CloudPlatformAreaType area) {
        for (final Action a : actions) {
            if (ActionType.appliesTo(a.getType(), area)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list, so changing it leaves this collection untouched.
     */
    public List<Action> getActionsForArea(final NamedArea area) {
        final List<Action> ret = new ArrayList<>();
        for (final Action a : actions) {
            if (ActionType.appliesTo(a.getType(), area)) {
                ret.add(a);
            }
        }
        return ret;
    }

}
