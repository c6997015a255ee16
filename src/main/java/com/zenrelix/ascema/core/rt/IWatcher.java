/*
 * Monitor thread that BaseRTSearchJobRunner also records in its separate watcher list.
 */
package com.zenrelix.ascema.core.rt;

public interface IWatcher extends IRTMonitorThread {

}
