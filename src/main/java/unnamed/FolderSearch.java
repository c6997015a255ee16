/*
 * Searches one root folder for files that pass the job's date, extension or filename filters and
 * reports each hit to a FileInfoCallback. The constructor lists the root's direct files and sub
 * folders, then registers sub folder states three levels deep in folderStates so progress and
 * resume can tell which folders are done. run searches the root's own files, then walks each
 * unfinished sub folder with FolderTreeVisitor, persisting the file info cache along the way. It
 * marks the root finished unless stop was set.
 */
package unnamed;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FolderSearch extends BaseIterator implements Runnable
{
  private final Path root;
  private final FileInfoCache fileInfoCache;
  private final FolderFilter fileFilter;//Decides which folders are always ignored, hidden or system folders
  static final Logger logger = Logger.getLogger(FolderSearch.class.getName());
  private final NetworkDriveDetector driveDetector;
  private static final Platform platform = Platform.getPlatform();
  private final boolean followShares;//Indicates whether the search of shared netork drives should be included as part of the job
  private boolean skipHidden;
  private boolean skipSystem;
  private final List<String> excludePaths;
  boolean logAllFiles;

  /**
   * Keyed by absolute path and filled by scanFolderTree, but run looks up only the root's direct
   * sub folders here.
   */
  final Map<String, SearchFolderState> folderStates = new HashMap<>();
  /**
   * Captured once in the constructor; listFiles returns null when the root cannot be listed, and
   * run then skips that part.
   */
  private final File[] subFolders;
  private final File[] files;
  /**
   * Counts registered folders whose state was already complete when the search was built; this
   * class does not change it afterwards.
   */
  int completedFolderCount = 0;
  private final FileInfoCallback callback;

  public FolderSearch(FileInfoCallback callback,
                      Path root,
                      FileInfoCache fileInfoCache,
                      EndpointSearchConfiguration configuration,
                      SearchFilterCommon filter,
                      NetworkDriveDetector driveDetector,
                      int sleepBetweenFilesMs,
                      SearchFolderState searchFolderState)
  {
    super(sleepBetweenFilesMs, filter, searchFolderState);

    this.callback = callback;
    this.root = root;
    this.fileInfoCache = fileInfoCache;
    this.driveDetector = driveDetector;
    this.logAllFiles = SettingsFile.getInstance().getLogAllFiles();
    fileFilter = FolderFilter.getInstance();
    followShares = SettingsFile.getInstance().getFollowNetworkShares();
    skipHidden = !configuration.isSearchHiddenFolders();
    skipSystem = !configuration.isSearchSystemFolders();
    // A null exclude list becomes empty, so the loops in run and shouldSearchFolder need no null
    // check.
    excludePaths = configuration.getExcludePaths() != null ? configuration.getExcludePaths() : new ArrayList<>();
    File rootFolder = this.root.toFile();

    // to support pausing we need to keep a list of all sub folders so we know when we've finished with all of them.
    this.subFolders= rootFolder.listFiles(File::isDirectory);
    this.files= rootFolder.listFiles(File::isFile);

    // Starting at level 0 for the root's children with a max of 3 registers levels 0, 1 and 2,
    // that is, folders one to three steps below the root.
    final int maxSearchTreeLevel = 3; // zero indexed.
    if (this.subFolders != null){
      for (File folder : this.subFolders) {
          scanFolderTree(0,maxSearchTreeLevel,folder);
      }

      logger.log(Level.INFO, "root {0}. Add {1} folders for progress reporting ( depth {2} )",
        new Object[]{this.root, folderStates.size(), maxSearchTreeLevel});
    }
  }

    @Override
    public String getLoggingName() {
        return root.toString();
    }

  /**
   * Searches the files of the root, then walks its sub folders,
   * skipping sub folders that were completed before.
   */
  @Override
  public void run()
  {

    // A root whose state is already complete is skipped entirely.
    if (searchState.isComplete()) {
        logger.log( Level.INFO, "Already searched this folder - skipping {0}", root.toString());
        return;
    }

    // This root check ignores case, unlike the one in shouldSearchFolder, so a root C:\Temp\a is
    // excluded by an entry c:\temp.
    for (String path: excludePaths) {
        if (root.toString().toLowerCase().startsWith(path.toLowerCase())) {
            logger.log( Level.INFO, "Root folder is in exclude path {0} not processing", path);
            // Recorded as finished even though nothing under the root was searched.
            searchState.setFolderSearchFinished( true );
            return;
        }
    }

    // The thread name is not restored when run returns.
    Thread.currentThread().setName("Search Folder " + root.toString());


    if (this.files != null)
    {
      for (File file : this.files ) {
        // stop is checked between files, so a stop request ends the loop after the current file.
        if (stop) {
          break;
        }
        // An unreadable file is logged and skipped so the rest of the root is still searched.
        BasicFileAttributes fileAttributes;
        try {
          fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException ex) {
          logger.log(Level.WARNING, "Cannot read attributes {0} {1}", new Object[]{file, ex.getLocalizedMessage()});
          continue;
        }
        Path fileRoot = file.toPath();
        Path filename = fileRoot.getFileName();
        // Every file whose attributes could be read counts toward progress, whether it matches or
        // not.
        searchState.fileProcessed(fileAttributes.size());
        // A file that passes the date and extension filters goes through normally. Otherwise, a
        // name matching filenamePatternMatcher still sends it on with filenameOnly true, which
        // lets processFile skip the mime check.
        if (isMatchingFile(fileRoot, fileAttributes))
          processFile(fileRoot, fileAttributes, false);
        else if (filename != null && filenamePatternMatcher.matches(filename.toString()))
          processFile(fileRoot, fileAttributes, true ); // treat name as if it was a mime-ish match
      }

      if (!stop)
        fileInfoCache.persist();
    }

    if (this.subFolders != null )
    {
      for (File subFolder :  this.subFolders){

        if (stop) {
          break;
        }

        // A sub folder with no registered state, such as one refused during the scan, is not
        // skipped here; shouldSearchFolder decides again.
        SearchFolderState subFolderState = folderStates.get(subFolder.getAbsolutePath());
        if (subFolderState != null && subFolderState.isComplete())
        {
          logger.log(Level.INFO, "skipping already processed {0} ", subFolder.getAbsolutePath());
        }
        else {
          try {
            Path path = subFolder.toPath();

            if (shouldSearchFolder(path)) {
              logger.log(Level.INFO, "Process {0}", subFolder);
              // walkFileTree does not follow symbolic links unless asked.
              java.nio.file.Files.walkFileTree(subFolder.toPath(), new FolderTreeVisitor(this));
            } else
              logger.log(Level.INFO, "Ignoring root folder {0}", path);
          } catch (IOException ex) {
            // An I/O failure in one sub folder is logged, and the loop moves on to the next.
            Logger.getLogger(FolderSearch.class.getName()).log(Level.WARNING, null, ex);
          }
        }

        // Persisted after every sub folder, including skipped ones and failed walks.
        fileInfoCache.persist();
      }

    }

    // A stopped search is not marked finished.
    if (!stop)
      searchState.setFolderSearchFinished(true);

    logger.log( Level.INFO, "Done search drive {0}", root);
  }

  private void scanFolderTree(int level, int maxLevel, File subFolder) {

    // Levels run from 0 to maxLevel - 1; a refused folder's sub tree is not registered either.
    if (level >= maxLevel) {
      return;
    }

    if (this.shouldSearchFolder( subFolder.toPath() )){

      String lookupKey = subFolder.getAbsolutePath();
      // The state comes from the root's searchState under the absolute path; one already complete
      // adds to completedFolderCount.
      SearchFolderState subFolderState = this.searchState.addorGetSubFolder( lookupKey );

      if (subFolderState.isComplete()) ++completedFolderCount;

      folderStates.put(lookupKey, subFolderState);

      File[] subFolders = subFolder.listFiles(File::isDirectory);

      if (subFolders != null) {
        for (File folder : subFolders) {
          this.scanFolderTree(level + 1, maxLevel, folder);
        }
      }

    }
  }

  boolean shouldSearchFolder(Path path){

    // Symbolic links and Windows junctions are refused before any other filter.
    if (Files.isSymbolicLink(path) || isRedirected(path)){
      logger.log(Level.INFO, "Ignoring folder symbolic link or junction {0}", path);
      return false;
    } else if (this.fileFilter.isAlwaysIgnored(path)) {
      logger.log(Level.INFO, "Always ignore {0}", path);
      return false;
    } else if (this.skipHidden && this.fileFilter.isHidden(path)) {
      logger.log(Level.FINE, "ignore hidden {0}", path);
      return false;
    } else if (this.skipSystem && this.fileFilter.isSystemFolder(path)) {
      logger.log(Level.FINE, "ignore system folder {0}", path);
      return false;
    }

    // Remote folders are dropped unless following network shares is on; on Windows, isRemote may
    // run a net use command the first time it sees a drive letter.
    if (!this.followShares && this.driveDetector.isRemote(path.toFile()))
    {
      logger.log(Level.INFO, "ignore network folder {0}", path);
      return false;
    }

    // path exclude
    boolean skip = false;
    // Case-sensitive and on the absolute path, unlike the root check in run.
    String startPath = path.toAbsolutePath().toString();
    for (String excludePath: this.excludePaths) {
      if (startPath.startsWith(excludePath)) {
        skip = true;
        logger.log( Level.INFO, "In exlude path {0}", excludePath );
        break;
      }
    }
    return !skip;
  }

  boolean isMatchingFile(Path path, BasicFileAttributes attrs)
  {

    Instant instant = attrs.lastModifiedTime().toInstant();
    Instant createdInstant = attrs.creationTime().toInstant();
    boolean isSymbolicLink = attrs.isSymbolicLink();

    if (isSymbolicLink)
    {
      logger.log(Level.FINE, "Ignoring file symbolic link {0}", path);
      return false;
    }
    else
    {
      // A file must pass both the date window from datesOK and the extension matcher.
      boolean ok = datesOK(instant, createdInstant);
      ok = ok && extensionMatcher.matches(path.getFileName());
      return ok;
    }
  }

  void processFile(Path path, BasicFileAttributes attrs, boolean filenameOnly)
  {
    try
    {
      // An interrupted thread returns before parsing, so no callback is made for this file.
      if (Thread.currentThread().isInterrupted())
        return;

      Optional<FileInfo> fileInfo;

      if ((fileInfo = fileInfoCache.parseFileInfo(path, attrs, extensionMatcher, callback)).isPresent())
      {
        // a filename-only match passes without checking the mime type
        boolean canPass = filenameOnly || fileInfo.get().supportedMimeType(extensionMatcher);

        if (canPass)
          this.callback.onFileFound(fileInfo.get(), filenameOnly);
      }
    }
    catch (Throwable ex) {
      logger.log(Level.WARNING, "Failed to process {0} {1}", new Object[]{path, ex.getLocalizedMessage()});
      callback.onUnprocessable( new UnprocessableFileException(path.toString(), ex), "");
    }
  }

  private static boolean isRedirected(Path path)
  {
    //On Windows a path that differs from its real path is treated as a junction or redirect

    boolean areDifferent = false;

    // On other platforms, no path is treated as redirected.
    if (platform.equals(Platform.WINDOWS))
    {
      try
      {
        // For example, a junction C:\Links\Docs whose real path is D:\Docs compares non-zero and
        // is refused.
        areDifferent = path.compareTo(path.toRealPath()) != 0;

      //An I-O exception most likely means the path does not exist, so it is not treated as redirected
      }
      catch (IOException exception)
      {

      }
    }

      return areDifferent;
  }
}
