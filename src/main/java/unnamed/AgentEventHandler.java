/*
 * Reacts to agent events delivered through Guava @Subscribe methods and passes each one on to the
 * job runner manager, the settings file, the desktop or the server connection. It also runs a
 * blocking ping loop. Job events fan out into one JobRunnerManager.scheduleJob call per job, and
 * all of them share this handler's server connection. Log uploads and ping diagnostics wait for a
 * client with getClientOrWait, while capability updates use getClient. runPingLoop occupies its
 * calling thread until stopRequested becomes true.
 */
package unnamed;

import com.zenrelix.ascema.agent.LoggingProperties;
import com.zenrelix.ascema.core.events.DbDriversChangedEvent;
import com.zenrelix.ascema.core.events.FollowNetworkSharesEvent;
import com.zenrelix.ascema.core.events.InstalledSyncFoldersChangedEvent;
import com.zenrelix.ascema.core.events.JobsAvailableEvent;
import com.zenrelix.ascema.core.events.OpenFileEvent;
import com.zenrelix.ascema.core.events.SendLogEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.deviceinfo.AgentDiagnostics;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.google.common.eventbus.Subscribe;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentEventHandler {

    private final static Logger logger = Logger.getLogger(AgentEventHandler.class.getName());
    /**
     * Polled by runPingLoop at the top of each iteration, and volatile so that a write from
     * another thread is seen by the looping thread. The loop only notices the flag after the
     * current 30-second sleep ends or is interrupted.
     */
    public volatile boolean stopRequested = false;

    private final IServerConnection serverConnection;
    public JobRunnerManager jobRunners = null;
    /**
     * Holds the thread that called runPingLoop and is null until that method runs.
     */
    public Thread pingThread = null;

    public AgentEventHandler(IServerConnection serverConnection) {
        this.serverConnection = serverConnection;
        this.jobRunners = new JobRunnerManager();
    }

    @Subscribe
    public void notifyJobsAvailable(JobsAvailableEvent event) {
        logger.log(Level.INFO, "Got {0} jobs", event.getJobs().size());
        // Each job is scheduled separately, and the manager itself skips a job whose task instance
        // id already has a running runner.
        for (Job job : event.getJobs()) {
            jobRunners.scheduleJob(job, event.getUidetails(), serverConnection);
        }
    }

    @Subscribe
    public void notifyFollowNetworkSharesChange(FollowNetworkSharesEvent event) {
        // The setting is stored in the settings singleton before logging, and FileSearchJobRunner
        // reads it when it chooses start points for later searches.
        SettingsFile.getInstance().setFollowNetworkShares(event.isFollow());
        if (event.isFollow()) {
            logger.info("Future searches will follow network shares");
        } else {
            logger.info("Future searches won't follow network shares");
        }
    }

    @Subscribe
    public void sendLog(SendLogEvent event) {
        Path logPath = Paths.get(LoggingProperties.getLogPath());

        StringBuilder sb = new StringBuilder();
        try {
            // The main log is read whole into memory and decoded with the platform default
            // charset. If either log file cannot be read, the IOException skips the upload
            // entirely and is only logged.
            byte[] content = Files.readAllBytes(logPath);
            sb.append(new String(content, Charset.defaultCharset()));
            Path errorLogPath = Paths.get(LoggingProperties.getErrorLogPath());
            byte[] systemLog = Files.readAllBytes(errorLogPath);
            // The error section and its header are appended only when the error log has content,
            // so an empty error log sends the main log alone.
            if (systemLog != null && systemLog.length > 0) {
                sb.append("=====  ERRORS =====\n");
                sb.append(new String(systemLog, Charset.defaultCharset()));
            }
            // May block while waiting for a client, and if no client comes back the upload is
            // dropped.
            Optional<IEndpointClient> serverClientOpt = serverConnection.getClientOrWait();
            if (serverClientOpt.isPresent()) {
                IEndpointClient con = serverClientOpt.get();
                con.sendLog(sb.toString());
            }

        } catch (IOException ex) {
            Logger.getLogger(AgentEventHandler.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    @Subscribe
    public void notifySyncFolderChange(InstalledSyncFoldersChangedEvent event) {

        // getClient does not wait, so a change that arrives while no client exists is not sent
        // from here; the folders are copied into a new list before being passed on.
        Optional<IEndpointClient> conOpt = serverConnection.getClient();
        if (conOpt.isPresent()) {
            conOpt.get().updateDeviceCapabilities(new ArrayList<>(event.getFolders()));
        }
    }

    @Subscribe
    public void notifyDbDriverChange(DbDriversChangedEvent event) {

        Optional<IEndpointClient> conOpt = serverConnection.getClient();
        if (conOpt.isPresent()) {
            conOpt.get().updateDeviceCapabilities(event.getDbDrivers());
        }
    }

    @Subscribe
    public void openFile(OpenFileEvent event) {
        // In a headless environment Desktop is unsupported and the event is ignored without any
        // log.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null) {
            try {
                if (event.getLink() != null && !event.getLink().isEmpty()
                        && (event.getLink().startsWith("http://") || event.getLink().startsWith("https://"))) {
                    if (desktop.isSupported(Desktop.Action.BROWSE)) {
                        desktop.browse(new URI(event.getLink()));
                    } else {
                        logger.warning("Can't open link - browser not supported");
                    }
                } else {
                    desktop.open(new File(event.getPath()));
                }
            } catch (IOException | URISyntaxException ex) {
                Logger.getLogger(AgentEventHandler.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    public final void runPingLoop() {
        pingThread = Thread.currentThread();
        // Counts wakes. It is even on the first wake, so diagnostics go out at 30 seconds, then at
        // 90, 150 and so on. It advances even when no client was available.
        int i = 0;
        // wake every 30s, send live diagnostics on every second wake
        while (!stopRequested) {
            try {

                Thread.sleep(30000);
                Optional<IEndpointClient> maybeCon = serverConnection.getClientOrWait();
                if (i % 2 == 0 && maybeCon.isPresent()) {
                    IEndpointClient con = maybeCon.get();

                    con.sendLiveAgentDiagnostics(AgentDiagnostics.getAgentDiagnosticsLiveData());
                }
                i++;
            } catch (InterruptedException ex) {
                // An interrupt only cuts the sleep short and skips the increment, and the loop
                // keeps running unless stopRequested is true.
                Logger.getLogger(AgentEventHandler.class.getName()).log(Level.INFO, ex.getLocalizedMessage());
            }
        }
        Logger.getLogger(AgentEventHandler.class.getName()).log(Level.INFO, "Ping loop exit");
    }
}
