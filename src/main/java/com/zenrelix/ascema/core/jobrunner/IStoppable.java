/*
 * Hook that stops one piece of running work, given a reason and message.
 */
package com.zenrelix.ascema.core.jobrunner;

@FunctionalInterface
public interface IStoppable {

    void stop(StopReason reason, String message);
}
