/*
 * Keeps the master template and Bayes stores in a folder and hands out working copies under
 * work/<random UUID>. Each copy or replace goes through files on disk: the source is written, its
 * two store files are copied, and the target is reloaded from them. The synchronized methods guard
 * the master field, which each replace reassigns.
 */
package com.zenrelix.ascema.endpointclassification.classification;

import com.zenrelix.ascema.endpointclassification.external.ExternalClassificationStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The classification stores of a folder: the master (templates and model in the folder itself),
 * working copies in sub-folders of "work" while a model is trained, and the external
 * classification store.
 */
public class StoreManager {

	private static final Logger LOG = LogManager.getLogger();
	private static final String TEMPLATES = "templates.ser";

	/**
	 * Templates and Bayes model of one folder.
	 */
	public record WorkingStores(Path folder, TemplateStore templates, ClassificationStore classification) {

		/**
		 * Templates are Java-serialised to templates.ser and then the classification store writes
		 * its own file. An I/O error becomes UncheckedIOException.
		 */
		public void store() {
			try {
				Files.createDirectories(folder);
				try (OutputStream os = Files.newOutputStream(folder.resolve(TEMPLATES));
						ObjectOutputStream out = new ObjectOutputStream(os)) {
					out.writeObject(templates);
				}
				classification.store();
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}

		/**
		 * A missing or unreadable templates file yields an empty TemplateStore, so a new or
		 * damaged folder still loads. The classification store is built from the same folder in
		 * every case.
		 */
		static WorkingStores load(Path folder) {
			TemplateStore templates = new TemplateStore();
			Path file = folder.resolve(TEMPLATES);
			if (Files.isRegularFile(file)) {
				try (InputStream is = Files.newInputStream(file); ObjectInputStream in = new ObjectInputStream(is)) {
					templates = (TemplateStore) in.readObject();
				} catch (IOException | ClassNotFoundException | ClassCastException ex) {
					LOG.warn("Templates {} unreadable, starting empty: {}", file, ex.getMessage());
				}
			}
			return new WorkingStores(folder, templates, new ClassificationStore(folder));
		}
	}

	private final Path folder;
	private final ExternalClassificationStore external;
	private WorkingStores master;

	public StoreManager(Path folder) {
		this.folder = folder;
		this.master = WorkingStores.load(folder);
		this.external = new ExternalClassificationStore(folder);
	}

	public synchronized WorkingStores getMasterStore() {
		return master;
	}

	public ExternalClassificationStore getExternalClassificationStore() {
		return external;
	}

	/**
	 * A copy of the master in its own working folder.
	 */
	public synchronized WorkingStores createTemporaryStore() {
		Path work = folder.resolve("work").resolve(UUID.randomUUID().toString());
		// Writing the master first makes the copy include in-memory changes not yet saved.
		master.store();
		copyStoreFiles(folder, work);
		return WorkingStores.load(work);
	}

	/**
	 * The working store's templates and model become the master's.
	 */
	public synchronized void replaceMasterStore(WorkingStores ws) {
		ws.store();
		copyStoreFiles(ws.folder(), folder);
		master = WorkingStores.load(folder);
	}

	public synchronized void discardWorkingStore(WorkingStores ws) {
		// Null, the master folder itself and a folder that no longer exists are ignored, so a
		// second discard, or a discard of the master, does nothing.
		if (ws == null || ws.folder().equals(folder) || !Files.isDirectory(ws.folder())) {
			return;
		}
		try (Stream<Path> files = Files.walk(ws.folder())) {
			// Reverse order visits children before their parent, so each directory is already
			// empty when it is deleted. Failed deletes are not reported.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException ex) {
			LOG.warn("Working store {} not removed: {}", ws.folder(), ex.getMessage());
		}
	}

	private static void copyStoreFiles(Path from, Path to) {
		try {
			Files.createDirectories(to);
			// Only these two files are copied. A file absent in the source leaves any existing
			// target file in place.
			for (String name : new String[] {TEMPLATES, ClassificationStore.FILENAME}) {
				if (Files.isRegularFile(from.resolve(name))) {
					Files.copy(from.resolve(name), to.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
