/*
 * Persists lists of Graph Permission objects under a key made of the task template id plus an
 * object id, so that earlier permissions can be restored later. put turns a list into JSON with
 * Kiota, compresses it, encrypts it with ByteEncryptor and stores it in a Derby-backed cache. get
 * reverses that chain. Instances come only from the two static factories, and each one registers a
 * JVM shutdown hook that closes its store.
 */
package com.zenrelix.ascema.o365.jobrunner.drive;

import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CompressionUtils;
import com.zenrelix.ascema.persist.ByteEncryptor;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;
import com.microsoft.graph.beta.models.Permission;
import com.microsoft.kiota.serialization.KiotaSerialization;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

// Stores previous permissions so that permission changes can be undone
public class O365PermissionUndoStore {

    private static final Logger LOG
            = Logger.getLogger(O365PermissionUndoStore.class.getName());

    private final ICacheStorage store;
    private final ByteEncryptor encryptor;
    private final String contentType = "application/json";

    public static O365PermissionUndoStore getStore() {
        // The production store passes the name with flag false. The test factory passes null,
        // which the constructor turns into the same name with flag true.
        return new O365PermissionUndoStore("o365permissiomundo");
    }

    public static O365PermissionUndoStore getStoreForTest() {
        return new O365PermissionUndoStore(null);
    }

    private O365PermissionUndoStore(String filename) {
        if (filename == null) {
            this.store = new CacheStorageDerbyDB("o365permissiomundo", true);
        } else {
            this.store = new CacheStorageDerbyDB(filename, false);
        }
        encryptor = ByteEncryptor.getInstance();
        // Each new instance adds its own hook, so the store is closed at JVM exit even if close is
        // never called.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            close();
        }));

    }

    public void close() {
        store.close();
    }

    public void clearForTesting() {
        store.clearForTesting();
    }

    public void vacuum() {
        LOG.info("Vacuum store");
        store.vacuum();
        LOG.info("Store Vacuumed");
    }

    public void persist() {
        store.commit();
    }

    public int removeEntry(String taskTemplateId, String id) {
        // Uses the same separator-free key as put and get, and returns the count reported by
        // store.remove.
        return store.remove(taskTemplateId + id);
    }

    /**
     * Returns empty when there is no entry, when the stored value is zero-length, or when
     * decrypting or decompressing throws IOException, which is logged.
     */
    public Optional<List<Permission>> get(String taskTemplateId, String id) {
        try {
            byte[] val = store.get(taskTemplateId + id);
            if (val == null) {
                return Optional.empty();
            }
            // deserialise returns null only for a zero-length value.
            List<Permission> des = deserialise(val);
            if (des != null) {
                return Optional.of(des);
            }
        } catch (IOException ex) {
            Logger.getLogger(O365PermissionUndoStore.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Returns false only when serialising throws IOException. The value is stored under the
     * concatenated key.
     */
    public boolean put(String taskTemplateId, String objectId,
            List<Permission> info) {
        try {
            byte[] v = serialise(info);
            store.put(taskTemplateId + objectId, v);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(O365PermissionUndoStore.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }

    private List<Permission> deserialise(byte[] in) throws IOException {
        if (in.length == 0) {
            return null;
        }
        byte[] bytes = encryptor.decrypt(in);
        String s = CompressionUtils.decompressToString(bytes);

        Optional<List<Permission>> opt = fromJson(s);
        if (opt.isPresent()) {
            return opt.get();
        }
        // JSON that Kiota cannot parse gives an empty list rather than null, so get returns a
        // present but empty Optional.
        return Collections.emptyList();
    }

    /**
     * The order is compress then encrypt, and deserialise undoes it as decrypt then decompress.
     */
    private byte[] serialise(List<Permission> info) throws IOException {
        String s = toJson(info);
        byte[] bytes = CompressionUtils.compressString(s);
        return encryptor.encrypt(bytes);

    }

    private String toJson(List<Permission> base) {
        try {
            String ret = KiotaSerialization.serializeAsString(contentType, base);
            return ret;
        } catch (IOException ex) {
            Logger.getLogger(O365PermissionUndoStore.class.getName()).log(Level.SEVERE, null, ex);
            // On failure an empty string is returned, and put still compresses, encrypts and
            // stores it.
            return "";
        }
    }

    private Optional<List<Permission>> fromJson(String json) {
        try {
            List<Permission> ret = KiotaSerialization.deserializeCollection(contentType,
                    json,
                    Permission::createFromDiscriminatorValue);        
            return Optional.of(ret);
        } catch (IOException ex) {
            Logger.getLogger(O365PermissionUndoStore.class.getName()).log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }

}
