/*
 * Gives folder and top-level state access to one shared ProgressAccumulator.
 */
package com.zenrelix.ascema.core.jobrunner.pauseresume;

public interface ProgressAccumulatorHolder {

	ProgressAccumulator getAccumulator();

}
