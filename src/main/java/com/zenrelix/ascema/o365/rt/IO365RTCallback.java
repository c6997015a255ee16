/*
 * Contract between the O365 real-time watchers and monitors and their job runner. Monitors report
 * changed items through callback, and the runner is asked to start and stop monitor threads and
 * watchers.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.core.rt.IWatcher;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;

public interface IO365RTCallback extends IIterationErrorsCallback {

    public void callback(O365FileInfo fi, String owner, NamedArea area, O365ConfirmInfo confirmInfo, boolean onlySearchFilenamePatterns);

    public void addNewThread(IRTMonitorThread thread);

    public void stopThread(IRTMonitorThread thread, String reason);
    public void startWatcher(IWatcher watcher);
    public boolean checkMetadataWhenDocumentIsEncrypted();

}
