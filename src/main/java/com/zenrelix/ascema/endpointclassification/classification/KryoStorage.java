/*
 * Saves one object graph to a file and reads it back. On store, a fresh Kryo instance serialises
 * the object into memory, the password-keyed AES-256 encryptor encrypts the bytes, and they are
 * written to the file; load reverses these steps. Both sides fail softly: load returns null and
 * store only logs.
 */
package com.zenrelix.ascema.endpointclassification.classification;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.util.binary.AES256BinaryEncryptor;

/**
 * Stores one object graph in a file, written with Kryo and encrypted with the given password.
 */
public class KryoStorage {

	private static final Logger LOG = LogManager.getLogger();

	private final AES256BinaryEncryptor encryptor = new AES256BinaryEncryptor();

	public KryoStorage(String password) {
		encryptor.setPassword(password);
	}

	private static Kryo kryo() {
		Kryo kryo = new Kryo();
		// Unregistered classes are written with their names. Tracked references make shared or
		// cyclic objects come back as single instances.
		kryo.setRegistrationRequired(false);
		kryo.setReferences(true);
		return kryo;
	}

	/**
	 * @return the stored object, or null when the file is missing or can't be read
	 */
	public Object load(File file) {
		// A missing path or a directory gives null without any log entry.
		if (!file.isFile()) {
			return null;
		}
		// Decryption or deserialisation errors arrive as runtime exceptions and are caught below,
		// which also gives null.
		try (Input in = new Input(encryptor.decrypt(Files.readAllBytes(file.toPath())))) {
			return kryo().readClassAndObject(in);
		} catch (IOException | RuntimeException ex) {
			LOG.warn("Can't read {}: {}", file, ex.getMessage());
			return null;
		}
	}

	public void store(File file, Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the Output flushes its buffer into bytes, so the array is taken only after this
		// block ends.
		try (Output out = new Output(bytes)) {
			kryo().writeClassAndObject(out, obj);
		}
		try {
			Files.write(file.toPath(), encryptor.encrypt(bytes.toByteArray()));
		} catch (IOException ex) {
			LOG.error("Can't write {}: {}", file, ex.getMessage());
		}
	}
}
