/*
 * Direction of an actions command: perform or undo, immediate or deferred.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions.command;

public enum ActionVerb {
    
    PERFORM,
    UNDO,
    PERFORM_DEFERED,
    UNDO_DEFERED;
}
