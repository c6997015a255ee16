package com.zenrelix.ascema.endpointcommon.domain.actions;

/**
 * Something that defines an Action to be taken.
 */
public interface IAction {
    /**
     * Text shown to users for this action.
     */
    String displayString();
    /**
     * Action parameter, e.g. a label or target.
     */
    String getValue();
    
}
