/*
 * Single shared gate to a classification model loaded from the classification working folder. A
 * StampedLock lets timestamp reads and classifications run at the same time, while replaceStore
 * holds the write lock, so no classification runs during a model swap.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointclassification.classification.BayesLookup;
import com.zenrelix.ascema.endpointclassification.classification.ClassificationStore;
import com.zenrelix.ascema.endpointclassification.types.ClassificationResult;
import com.zenrelix.ascema.parsers.ParseResult;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.concurrent.locks.StampedLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread safe entry point to the classification store.
 * There should only be one on the client.
 */
public class ClassificationLookup {

    private static final Logger LOG = Logger.getLogger(ClassificationLookup.class.getName());
    private final ClassificationStore store;
    private final StampedLock lock = new StampedLock();

    /**
     * Singleton pattern.
     */
    private static class SingletonHolder {

        /**
         * Built the first time getInstance is called; the JVM initialises the holder class only
         * once and in a thread-safe way.
         */
        private static ClassificationLookup INSTANCE = new ClassificationLookup();
    }

    public static ClassificationLookup getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ClassificationLookup() {
        Path folder = Paths.get(WorkingFolder.getClassificationFolder());
        store = new ClassificationStore(folder);
    }

    public long getStoreTimestamp() {
        // A read lock, so it does not block classifications but waits while a replacement holds
        // the write lock.
        long stamp = lock.readLock();

        try {
            return store.getTimestamp();
        } finally {
            lock.unlockRead(stamp);
        }
    }

    public void replaceStore(byte[] bytes) {
        // Waits until every read in progress has released its lock, so no classify call sees a
        // half-replaced model.
        long stamp = lock.writeLock();

        try {
            long timestamp = store.getTimestamp();
            // The store timestamp is read as epoch seconds, so 0 would log as
            // 1970-01-01T00:00:00Z.
            Instant inst = Instant.ofEpochSecond(timestamp);
            LOG.log(Level.INFO, "Replacing classification model {0}", inst.toString());

            store.replaceClassifierFromBytes(bytes);
            timestamp = store.getTimestamp();
            inst = Instant.ofEpochSecond(timestamp);
            LOG.log(Level.INFO, "Replaced model with version {0}", inst.toString());

        } catch (IOException ex) {
            // The failure is only logged; callers get no signal, and the version logged before the
            // swap is not logged again.
            LOG.log(Level.SEVERE, "Failed to replace model {0}", ex.getMessage());
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    public ClassificationResult classify(String filename, ParseResult parsedparts) {

        long stamp = lock.readLock();

        try {
            // Perform Ascema based classification
            ClassificationResult ret = new ClassificationResult();
            // Only the Ascema classification field of the result is filled.
            ret.setAscemaClassification(BayesLookup.classify(store, filename, parsedparts));
            return ret;

        } finally {
            lock.unlockRead(stamp);
        }
    }
}
