package com.zenrelix.ascema.endpointclassification.classification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Bayes model of a folder, in file bayes.model (the Java-serialised BayesModel; the same bytes
 * the server sends as a new classification model). A folder without a model gives an empty one.
 */
public class ClassificationStore {

	private static final Logger LOG = LogManager.getLogger();
	static final String FILENAME = "bayes.model";
	/**
	 * Only these classes may appear in the stream; "!*" rejects any other, and reading then fails
	 * with an IOException. A new field type in BayesModel must be listed here.
	 */
	private static final ObjectInputFilter MODEL_CLASSES = ObjectInputFilter.Config.createFilter(
			"com.zenrelix.ascema.endpointclassification.classification.BayesModel;java.util.HashMap;java.util.HashSet;java.util.Map$Entry;java.lang.String;java.lang.Integer;java.lang.Number;!*");

	private final Path file;
	private BayesModel bayes;

	public ClassificationStore(Path folder) {
		this.file = folder.resolve(FILENAME);
		this.bayes = new BayesModel();
		if (Files.isRegularFile(file)) {
			try {
				// If the file is unreadable or rejected, the empty model stays.
				this.bayes = fromBytes(Files.readAllBytes(file));
			} catch (IOException ex) {
				LOG.warn("Classification model {} unreadable, starting empty: {}", file, ex.getMessage());
			}
		}
	}

	public BayesModel getBayes() {
		return bayes;
	}

	/**
	 * Epoch seconds of the model (0 when empty).
	 */
	public long getTimestamp() {
		// A new, empty model has never changed, so its timestamp is 0.
		return bayes.getTimestamp();
	}

	/**
	 * Reads the model from the bytes, then keeps them as this folder's model.
	 */
	public void replaceClassifierFromBytes(byte[] bytes) throws IOException {
		// The bytes are read first, so bytes that are not a model neither overwrite the file nor
		// replace the model.
		BayesModel replacement = fromBytes(bytes);
		Files.createDirectories(file.getParent());
		Files.write(file, bytes);
		this.bayes = replacement;
	}

	void store() throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, toBytes(bayes));
	}

	private static byte[] toBytes(BayesModel model) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(model);
		}
		return bos.toByteArray();
	}

	private static BayesModel fromBytes(byte[] bytes) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			in.setObjectInputFilter(MODEL_CLASSES);
			return (BayesModel) in.readObject();
		} catch (ClassNotFoundException | ClassCastException ex) {
			// A wrong class is reported like unreadable bytes, so callers handle a single
			// exception type.
			throw new IOException("Not a classification model", ex);
		}
	}
}
