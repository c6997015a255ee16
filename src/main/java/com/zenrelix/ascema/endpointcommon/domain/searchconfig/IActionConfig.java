/*
 * Marks a serializable configuration that exposes its actions as one ActionCollection.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;

import java.io.Serializable;

public interface IActionConfig extends Serializable {
	ActionCollection getActions();
}
