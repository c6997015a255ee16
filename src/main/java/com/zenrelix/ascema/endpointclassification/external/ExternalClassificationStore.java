/*
 * Persists external classifications and per-classifier enabled flags in one file,
 * externalclassifications.ser, inside the given folder, through KryoStorage. The whole
 * SerializableStorage object is loaded once in the constructor. It is rewritten on every change,
 * including when a getter first creates a default entry.
 */
package com.zenrelix.ascema.endpointclassification.external;

import com.zenrelix.ascema.endpointclassification.classification.KryoStorage;
import com.zenrelix.ascema.endpointclassification.types.ClassifierName;
import com.zenrelix.ascema.endpointclassification.types.ExternalClassification;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ExternalClassificationStore {

	private static final String FILENAME = "externalclassifications.ser";
	private SerializableStorage stored;
	private final KryoStorage kryo;
	private final File file;

	public ExternalClassificationStore(Path folder) {
		kryo = new KryoStorage("STORAGE_PASSWORD_PLACEHOLDER");
		folder = folder.resolve(FILENAME);
		file = folder.toFile();
		// A null load result is treated as no saved data, so an empty storage is created and
		// written at once.
		stored = (SerializableStorage) kryo.load(file);
		if (stored == null) {
			stored = new SerializableStorage();
			save();
		}
	}

	/**
	 * Returns the live map held in storage, not a copy, so callers that change it change the
	 * in-memory state. A classifier seen for the first time gets an empty map that is saved
	 * immediately.
	 */
	public Map<String, ExternalClassification> getClassifications(ClassifierName classifierName) {
		Map<String, ExternalClassification> ret = stored.classifications.get(classifierName);
		if (ret == null) {
			ret = new HashMap<>();
			stored.classifications.put(classifierName, ret);
			save();
		}
		return ret;
	}

	public void setClassifications(ClassifierName name, Map<String, ExternalClassification> in) {
		stored.classifications.put(name, in);
		save();
	}

	/**
	 * A classifier seen for the first time reads as disabled, and that FALSE default is saved.
	 */
	public Boolean isEnabled(ClassifierName name) {
		Boolean b = stored.enabled.get(name);
		if (b == null) {
			b = Boolean.FALSE;
			stored.enabled.put(name, b);
			save();
		}
		return b;
	}

	public void setEnabled(ClassifierName name, Boolean b) {
		stored.enabled.put(name, b);
		save();
	}

	private synchronized void save() {
		kryo.store(file, stored);
	}
}
