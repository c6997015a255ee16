/*
 * Callback contract for a folder watcher that reports new, modified and deleted files, with
 * attributes whenever the file still exists.
 */
package com.zenrelix.ascema.core.watchfolder;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public interface IWatchFolderCallback {
	void processNew(Path file, BasicFileAttributes basicAttr);
	void processDelete(Path file);
	void processModify(Path file, BasicFileAttributes basicAttr);
	boolean needToUsePolling(Path file);
}
