/*
 * A task that can run on the RT executor and be stopped with a reason.
 */
package com.zenrelix.ascema.core.rt;

import com.zenrelix.ascema.core.jobrunner.IStoppable;

public interface IRTMonitorThread extends Runnable, IStoppable {

}
