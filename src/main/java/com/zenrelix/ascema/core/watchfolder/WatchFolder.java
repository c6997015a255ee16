/*
 * Watches a directory tree and reports file creations, modifications and deletions to an
 * IWatchFolderCallback, either through the platform WatchService or by commons-io polling, as
 * chosen at construction. run blocks in the chosen loop until stop is called, so it needs its own
 * thread. In WatchService mode each directory is registered separately, and new subdirectories are
 * registered as they appear. Modify events are parked with a timestamp in a map that a one-thread
 * scheduler drains, reporting each file once it has gone quiet.
 */
package com.zenrelix.ascema.core.watchfolder;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.io.monitor.FileEntry;

public class WatchFolder implements Runnable {
	private static final Logger LOG = Logger.getLogger(WatchFolder.class.getName());

	/**
	 * The wait is in seconds, but getSeconds truncates and the test is strict, so an entry touched
	 * 2.9 seconds ago still waits. With the one-second scan, a file is reported about three to
	 * four seconds after its last modify event.
	 */
	private static final int TIME_TO_WAIT_FOR_MODIFICATIONS = 2;
	/**
	 * FileAlterationMonitor counts in milliseconds, so the tree is rescanned every 10 ms.
	 */
	private static final int POLL_INTERVAL = 10;
	private final Path root;
	private final boolean usePolling;
	private final IWatchFolderCallback callback;
	
	/**
	 * Event contexts are names relative to the registered directory, so this map resolves each key
	 * back to its directory; only the thread running monitor touches it.
	 */
	private final Map<WatchKey, Path> keys = new HashMap<>();
	private WatchService watcher = null;
	private FileAlterationMonitor pollMonitor = null;
	
	/**
	 * stop() is called from another thread while the run thread and the scheduler thread both read
	 * this flag.
	 */
	private volatile boolean stop = false;
	private final ScheduledExecutorService scheduler;
	/**
	 * The monitor thread adds entries while the scheduler thread iterates and removes them. A
	 * repeated modify overwrites the timestamp and restarts the wait.
	 */
	private final ConcurrentHashMap<Path, Instant> modifyQueue = new ConcurrentHashMap<>();
	
	public WatchFolder(final Path root, IWatchFolderCallback callback, boolean usePolling) {
		this.root = root;
		this.callback = callback;
		this.usePolling = usePolling;
		
		scheduler = Executors.newScheduledThreadPool(1);
	}
	
	/**
	 * shutdownNow interrupts the queue task. Closing the watch service makes a blocked take()
	 * throw ClosedWatchServiceException, so monitor returns. The polling loop notices the flag
	 * within a second.
	 */
	public void stop() {
		scheduler.shutdownNow();
		stop = true;
		if (watcher != null) {
			try {
				watcher.close();
			} catch (IOException e) {
			}
		}
		if (pollMonitor != null) {
			try {
				pollMonitor.stop();
			} catch (Exception ex) {
				Logger.getLogger(WatchFolder.class.getName()).log(Level.WARNING, null, ex);
			}
		}
	}
	
	@Override
	public void run() {

		try {
			processModifyQueue();
			if (usePolling) {
				poll();
			} else {
				monitor();
				LOG.log(Level.INFO, "Folder monitor for {0} ending", root);
			}
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "io exception", ex);
		} catch (InterruptedException ex) {
			LOG.log(Level.INFO, "Folder monitor interupted reason: {0}", ex.getLocalizedMessage());
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "exception", ex);
		}
	}
	
	/**
	 * A WatchService watches a single directory, not its subtree, so every directory under root is
	 * registered on its own. Registering a directory that is already watched returns its existing
	 * key.
	 */
	private void registerRecursive(final Path root, WatchService watchService ) throws IOException {    
		
		Files.walkFileTree(root, new SimpleFileVisitor<Path>(){
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				WatchKey watchKey = dir.register(watchService,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
				keys.put(watchKey, dir);
				LOG.log(Level.INFO, "Watching {0}", dir);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFileFailed(Path file, IOException io) {
				LOG.log(Level.INFO, "failed to watch {0} - {1}", new Object[]{file, io.getLocalizedMessage()});
				return FileVisitResult.SKIP_SUBTREE; 
			}
		});    
	}
	
	/**
	 * Scans every watched directory, so that a newly created folder is not walked twice.
	 */
	private boolean watchingPath(Path dir) {
		return keys.values().stream().anyMatch((p) -> (p.equals(dir)));
	}
	
	/**
	 * The monitor scans and calls the listener on its own thread; this method only keeps run alive
	 * until stop is set. An interrupt during the sleep ends it through run.
	 */
	private void poll() throws Exception {
		pollMonitor = new FileAlterationMonitor(POLL_INTERVAL);
		FileAlterationObserver observer = FileAlterationObserver.builder()
			.setRootEntry(new FileEntry(root.toFile())).get();

		LOG.log(Level.INFO, "Watching by polling {0}", root.toAbsolutePath().toString());
		// listen for changes
		FileAlterationListener listener = new FileAlterationListenerAdaptor() {
			@Override
			public void onFileCreate(File file) {
				try {
					// "file" is the file which was created.
					BasicFileAttributes basicAttr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
					callback.processNew(file.toPath().toAbsolutePath(), basicAttr);
				} catch (IOException ex) {
					Logger.getLogger(WatchFolder.class.getName()).log(Level.WARNING, null, ex);
				}
			}

			@Override
			public void onFileDelete(File file) {
				// "file" is the entry that was deleted
				callback.processDelete(file.toPath().toAbsolutePath());
			}

			@Override
			public void onFileChange(File file) {
				try {
					if (file.exists()) {
						BasicFileAttributes basicAttr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
						callback.processNew(file.toPath().toAbsolutePath(), basicAttr);
					}
				} catch (IOException ex) {
					Logger.getLogger(WatchFolder.class.getName()).log(Level.WARNING, null, ex);
				}
			}
		};

		observer.addListener(listener);
		pollMonitor.addObserver(observer);
		pollMonitor.start();
		while (!stop) {
			Thread.sleep(1000);
		}
	}
	
	private void monitor() throws IOException, InterruptedException {
		watcher = FileSystems.getDefault().newWatchService();
		registerRecursive(root, watcher);
		
		while (!stop) { 
			// wait for key to be signaled
			WatchKey key;
			try {
				key = watcher.take();
			} catch (ClosedWatchServiceException ex) {
				return;
			}
			if (stop) {
				return;
			}
			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent.Kind<?> kind = event.kind();

				// An overflow means events were dropped; it carries no path, so nothing can be
				// reported for it.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					LOG.log(Level.WARNING, "Overflow");
					continue;
				}
				Path dir = keys.get(key);
				if (dir == null) {
					LOG.log(Level.WARNING, "Key not known {0}", key);
					continue;
				}
		   
				@SuppressWarnings("unchecked")
				WatchEvent<Path> ev = (WatchEvent<Path>)event;
				Path filename = ev.context();
				Path absPath = dir.resolve(filename);
				// A deleted path no longer exists, so isDirectory is false and a removed folder
				// falls to the ENTRY_DELETE branch below. Modify events on folders are ignored.
				if (absPath.toFile().isDirectory()) {
					if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
						if (!watchingPath(absPath)) {
							LOG.log(Level.INFO, "Add folder to watch {0}", dir);
							// Walking the new folder also registers any subfolders created before
							// its own key existed.
							registerRecursive(absPath, watcher);
						}
					} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
						LOG.log(Level.INFO, "Remote folder from watch {0}", absPath);
						keys.values().removeIf((p) -> p.startsWith(absPath));
					}
				} else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					processCreate(absPath);
				} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
					// Path.startsWith compares whole name elements, so removing /data/a drops
					// /data/a and /data/a/b but not /data/ab.
					keys.values().removeIf((p) -> p.startsWith(absPath));
					callback.processDelete(absPath);
				} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
					// The change is only timestamped here; processModifyQueue reports it once
					// events for the path stop.
					modifyQueue.put(absPath, Instant.now());
				} else {
					LOG.log(Level.WARNING, "Unknown event kind {0}", kind);
				}
			}
			// The key must be reset before it can deliver more events. It becomes invalid once its
			// directory is gone, and the loop carries on with the other keys.
			boolean valid = key.reset();
			if (!valid) {
				LOG.log(Level.WARNING, "watch key is invalid");
			}
		}
	}
	
	private void processCreate(Path path) {
		// On Windows no callback is made when a file is created. Elsewhere the attributes are read
		// at once, and an IOException, for example for a file already removed, is logged.
		if (!Platform.getPlatform().equals(Platform.WINDOWS)) {
			try {
				BasicFileAttributes basicAttr = Files.readAttributes(path, BasicFileAttributes.class);
				callback.processNew(path, basicAttr);
			} catch (IOException ex) {
				Logger.getLogger(WatchFolder.class.getName()).log(Level.WARNING, "Failed to get attributes for created file "+path, ex);
			}
		}
	}
	
	private void processModifyQueue() {
		// Runs on the single scheduler thread every second, after a one-second delay. Iterating
		// the concurrent map while entries are added never throws ConcurrentModificationException.
		scheduler.scheduleAtFixedRate(() -> {
			Iterator<Map.Entry<Path, Instant>> iter = modifyQueue.entrySet().iterator();
			while (iter.hasNext() && !stop) {
				Map.Entry<Path, Instant> entry = iter.next();
				Instant now = Instant.now();
				Duration d = Duration.between(entry.getValue(), now);
				long secs = d.getSeconds();
				if (secs > TIME_TO_WAIT_FOR_MODIFICATIONS) {
					try {
						BasicFileAttributes basicAttr = Files.readAttributes(entry.getKey(), BasicFileAttributes.class);
						callback.processModify(entry.getKey(), basicAttr);
					} catch (IOException ex) {
						LOG.log(Level.WARNING, "problem getting attributes for {0}", entry.getKey()+" - "+ex.getLocalizedMessage());
					} catch (RuntimeException ex) {
						LOG.log(Level.WARNING, "processModify failed for " + entry.getKey(), ex);
					} finally {
						// The entry is removed whether or not the report succeeded, so an
						// unreadable file is not retried.
						iter.remove();
					}
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	public Path getRoot() {
		return root;
	}
}
