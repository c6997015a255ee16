package unnamed;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

/**
 * from the file cache the FolderSearch is told when a match is found
 */
public interface FileInfoCallback extends IIterationErrorsCallback
{
  /**
   * nameMatch is true when the file matched on its filename pattern and not on extension and
   * dates.
   */
  void onFileFound(FileInfo fileinfo, boolean nameMatch);
}
