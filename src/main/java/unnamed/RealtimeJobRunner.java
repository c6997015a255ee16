/*
 * Runs one real-time protection job. run reports the start and registers the job's areas with
 * ProtectionManager, which then calls onFileEvent for new or changed files. onFileEvent drops the
 * file at the first failed check: quarantine cache, extension or filename pattern, file details,
 * then folder filters. A file that passes goes to MatcherWrapper; any matches may raise a user
 * alert and are sent to the server. stopJob undoes registration with both the manager and the
 * event bus. notifySyncFolderChange updates the tree when a sync folder's paths change. Equality
 * depends only on the command, so two runners with equal commands count as one in the manager's
 * sets.
 */
package unnamed;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.SyncFolderConfigChangedEvent;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.FilenamePatternMatcher;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.matching.MatcherWrapper;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.CollectionUtils;

/**
 * registers the job with the Protection Manager and is notified about new files relevant to the job
 *
 * checks extensions, filename patterns and folders, passes the file to the matcher
 * and sends the results to the server
 */
public class RealtimeJobRunner extends BaseSearchJobRunner implements FileEventListener {

    private final static Logger LOG = Logger.getLogger(RealtimeJobRunner.class.getName());

    /**
     * The same cast as in the constructor's super call; equals and hashCode are built on this
     * value.
     */
    private final RTCommand command;
    private final ProtectionManager manager;

    private final FileInfoCache fileInfoCache = CacheRegistry.getInstance().getFileInfoCache();

    //lookup filename
    private final ExtensionMatcher extensionMatcher;
    //filename pattern matching
    private FilenamePatternMatcher filenameMatcher;
    //hidden, system and always ignored folder checks
    private final FolderFilter folderFilter;
    /**
     * Inverted from the config, which states what to search rather than what to skip.
     */
    private final boolean skipHidden;
    private final boolean skipSystem;

    private final NetworkDriveDetector networkFolders;
    private final IMatchTextEncryptor textEncryptor;

    private final QuarantineHandler quarantineTracker;
    private final MatcherWrapper matcherWrapper;

    /**
     * The work package's command must be an RTCommand, or the cast in the super call fails before
     * any field is set.
     */
    public RealtimeJobRunner(final WorkPackage wp, final ProtectionManager manager, final QuarantineHandler quarantineTracker) {
        super(wp, ((RTCommand) wp.job().command()).getConfig().getCommon());
        this.command = (RTCommand) this.job.command();
        this.manager = manager;
        this.quarantineTracker = quarantineTracker;
        final RTSearchConfiguration config = command.getConfig();
        this.extensionMatcher = new ExtensionMatcher(config.getCommon().isAllFileExtensions(), config.getCommon().getExtensions());
        //setup filename
        this.filenameMatcher = new FilenamePatternMatcher(config.getCommon().getPatterns());
        this.folderFilter = FolderFilter.getInstance();
        this.skipHidden = !config.getEndpoint().isSearchHiddenFolders();
        this.skipSystem = !config.getEndpoint().isSearchSystemFolders();
        this.networkFolders = new NetworkDriveDetector();
        new PatternCheckCollection(this.searchCommon.getPatterns(), false);
        //setup encryption
        this.textEncryptor = new MatchingTextEncryptor(this.job.getDeviceId());
        this.matcherWrapper = new MatcherWrapper(wp, this.searchCommon, this.runSubPartsInParallel);
        // Registration lets notifySyncFolderChange receive sync folder changes; stopJob undoes it.
        EventBus.eventBus.register(this);
    }

    @Override
    public void stopJob(StopReason reason, final String errMessage) {
        // The manager is left first, so its tree stops sending this runner's file events before
        // the stop status is reported.
        this.manager.unregister(this);
        // If the runner is not on the bus, the IllegalArgumentException is only logged, and the
        // stop reason is still reported below.
        try {
            EventBus.eventBus.unregister(this);
        } catch (IllegalArgumentException e) {
            LOG.log(Level.FINE, "runner not registered on event bus");
        }
        // Each known reason maps to one notification; only LOST_CONNECTION passes the error
        // message, and any other reason reports nothing.
        switch (reason) {
            case CANCEL:
                super.notifyCanceled(null);
                break;
            case QUIET_TIME:
                super.notifyPausedForQuietTime(null);
                break;
            case PAUSE:
                super.notifyPaused(null);
                break;
            case LOST_CONNECTION:
                super.notifyUnavailable(null, errMessage);
                break;
            default:
                //ignore
                break;
        }
    }

    @Override
    public void run() {
        super.notifyStart();
        this.manager.register(this.command.getConfig(), this);
    }

    @Override
    public final void onFileEvent(final Path path, final BasicFileAttributes attrs, final NamedArea area) {
        //check the quarantined file cache
        if (this.quarantineTracker.pathCache.getIfPresent(path) != null) {
            // A path still in the quarantine tracker's cache is not scanned again.
            LOG.log(Level.INFO, "Ignoring file just reverted from quarantine {0}", path.toString());
            return;
        }
        //check the filters immediately and return when there is no match
        final boolean result = this.extensionMatcher.matches(path.getFileName());
        boolean isNamePattern = false;
        if (!result) {
            final Path p = path.getFileName();
            if ((p != null) && this.filenameMatcher.matches(p.toString())) {
                isNamePattern = true;
            } else {
                return;
            }
        }
        //get file details
        final Optional<FileInfo> optInfo = this.fileInfoCache.parseFileInfo(path, attrs, this.extensionMatcher, this);
        // No file details means the file is not scanned.
        if (!optInfo.isPresent()) {
            return;
        }
        //do folder check
        Path folder = path.getParent();
        if (folder != null) {
            if (this.folderFilter.isAlwaysIgnored(folder)) {
                LOG.log(Level.INFO, "Always ignore {0}", folder);
                return;
            }
            if (this.skipHidden && this.folderFilter.isHidden(folder)) {
                LOG.log(Level.INFO, "ignore hidden {0}", folder);
                return;
            }
            if (this.skipSystem && this.folderFilter.isSystemFolder(folder)) {
                LOG.log(Level.INFO, "ignore system folder {0}", folder);
                return;
            }
            if (this.networkFolders.isRemote(folder.toFile())) {
                LOG.log(Level.INFO, "ignore network folder {0}", folder);
                return;
            }
        }
        final FileInfo fileInfo = optInfo.get();
        // isNamePattern tells the matcher whether only the filename pattern, and not the
        // extension, let the file in.
        final List<SearchResult> results = this.matcherWrapper.getMatches(null, fileInfo, area, "", isNamePattern, BaseResult.ResultType.RT_PROTECT_RESULT);
        if (!results.isEmpty()) {
            // The alert text is one heading line for the area type, then the path, then the
            // display names of every pattern match, joined with nothing between them. An unknown
            // area type only logs a warning and gets no heading.
            if (this.job.isPerformActionAutomatically()) {
                StringBuilder b = new StringBuilder();
                boolean success = false;
                switch (area.getAreaType()) {
                    case EXTERNAL_STORAGE:
                        b.append("Moved to external storage\n");
                        break;
                    case FOLDER:
                        b.append("In protected folder\n");
                        break;
                    case SYNC_FOLDER:
                        b.append("In cloud sync folder\n");
                        break;
                    default:
                        LOG.log(Level.WARNING, "unknown area type {0}", area.getAreaType());
                        break;
                }
                b.append(path.toString());
                b.append("\nData Types:\n");
                //mark the matches as alerted and collect their display names
                for (SearchResult r : results) {
                    // success becomes true as soon as there is any result, even one with no
                    // pattern matches.
                    success = true;
                    for (PatternMatchResult result2 : r.getResults()) {
                        SearchResult.setStatusOnPatternMatch(result2, ResultStatus.ALERTED, ResultStatusReason.ALERTED_AUTO, "");
                        b.append(result2.getDisplayName());
                    }
                }
                //post the alert to the event bus
                if (success && this.workPack.uidetails().isPresent()) {
                    AlertMsg amsg = new AlertMsg("Sensitive data", b.toString());
                    EventBus.eventBus.post(new AlertEvent(amsg, this.workPack.uidetails().get()));
                }
            }
            //send the matches to the server
            final Optional<IEndpointClient> client = this.con.getClientOrWait();
            // Without a client the results are not sent; a refused send is logged and the loop
            // goes on with the next result.
            if (client.isPresent()) {
                for (SearchResult searchResult : results) {
                    boolean offered = client.get().sendResult(searchResult);
                    if (!offered) {
                        LOG.log(Level.WARNING, "add result failed");
                    }
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Built from the command alone, to stay in line with equals.
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.command);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RealtimeJobRunner other = (RealtimeJobRunner) obj;
        if (!Objects.equals(this.command, other.command)) {
            return false;
        }
        return true;
    }

    @Subscribe
    public void notifySyncFolderChange(final SyncFolderConfigChangedEvent event) {
        //replace the watched paths of a changed sync folder
        final SyncFolder folder = event.getSyncFolder();
        final RTSearchConfiguration config = this.command.getConfig();
        final List<SyncFolder> folders = config.getEndpoint().getSyncFolders();
        if (CollectionUtils.isNotEmpty(folders)) {
            // The path tree is changed under the manager's lock, as register and unregister do.
            if (folders.contains(folder)) synchronized (this.manager) {
                final NamedArea replaced = NamedArea.fromSyncFolder(event.getSyncFolder());
                // remove runs once for each entry in the config that equals the changed folder.
                for (SyncFolder f : this.command.getConfig().getEndpoint().getSyncFolders()) {
                    if (f.equals(event.getSyncFolder())) {
                        this.manager.rules.remove(this, replaced);
                    }
                }
                for (String s : event.getNewFolders()) {
                    // New paths are made absolute, as register does with mount paths, so they fit
                    // with the paths already in the tree.
                    this.manager.rules.add(Paths.get(s).toAbsolutePath(), replaced, this);
                }
            }
        }
    }

}
