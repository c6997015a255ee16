/*
 * Keeps lists of Drive permissions in a local Derby-backed cache so they can be restored later.
 * Each entry is keyed by a task template id joined to an object id. Its value is the list turned
 * into JSON, compressed and then encrypted, and reads reverse those steps. The static factories
 * are the only way to build an instance, and each instance closes its storage from a JVM shutdown
 * hook.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CompressionUtils;
import com.zenrelix.ascema.persist.ByteEncryptor;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * storage for google cloud permissions - when we set permissions on the object
 * we keep the 'old' permissions as we don't want to lose them
 */
public class GooglePermissionsUndoStore {

    private final static Logger LOG = Logger.getLogger(GooglePermissionsUndoStore.class.getName());

    private final ICacheStorage store;
    private final ByteEncryptor encryptor;
    private final ObjectMapper mapper = new ObjectMapper();

    public static GooglePermissionsUndoStore getStore() {
        // Instances from here and from getStoreForTest share the name googlepermissionsundo and
        // differ only in the flag passed to CacheStorageDerbyDB.
        return new GooglePermissionsUndoStore("googlepermissionsundo");
    }

    public static GooglePermissionsUndoStore getStoreForTest() {
        return new GooglePermissionsUndoStore(null);
    }

    private GooglePermissionsUndoStore(String filename) {

        // A null name selects the test setup: the default name with a true flag.
        if (filename == null) {
            store = new CacheStorageDerbyDB("googlepermissionsundo", true);
        } else {
            store = new CacheStorageDerbyDB(filename, false);
        }
        encryptor = ByteEncryptor.getInstance();
        // Each instance registers its own hook, so its storage is closed on a normal JVM exit even
        // if close is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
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

    /**
     * Keys are the two strings joined with nothing between, as in get and put: template t1 and
     * object f9 give t1f9.
     */
    public int removeEntry(String taskTemplateId, String id) {
        return store.remove(taskTemplateId + id);
    }

    /**
     * Returns empty when no entry exists, when the stored bytes are empty, or when decrypting or
     * decompressing throws; JSON that fails to parse instead gives a present but empty list.
     */
    public Optional<List<Permission>> get(String taskTemplateId, String id) {

        try {
            byte[] val = store.get(taskTemplateId + id);
            if (val == null) {
                return Optional.empty();
            }

            List<Permission> des = deserialise(val);
            if (des != null) {
                return Optional.of(des);
            }
        } catch (IOException ex) {
            Logger.getLogger(GooglePermissionsUndoStore.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Returns false only when compression or encryption throws IOException; a JSON failure still
     * stores an entry, built from an empty string.
     */
    public boolean put(String taskTemplateId, String objectId, List<Permission> info) {

        try {
            byte[] v = serialise(info);

            store.put(taskTemplateId + objectId, v);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(GooglePermissionsUndoStore.class.getName()).log(Level.WARNING, null, ex);
            return false;
        }
    }

    private List<Permission> deserialise(byte[] in) throws IOException {

        // An empty value stands for no data and makes get return empty.
        if (in.length == 0) {
            return null;
        }

        // Steps run in the reverse order of serialise: decrypt, then decompress, then parse the
        // JSON.
        byte[] bytes = encryptor.decrypt(in);

        String s = CompressionUtils.decompressToString(bytes);

        Optional<List<Permission>> opt = fromJson(s);
        if (opt.isPresent()) {
            return opt.get();
        } else {
            return Collections.emptyList();
        }
    }

    private byte[] serialise(List<Permission> info) throws IOException {

        String s = toJson(info);

        byte[] bytes = CompressionUtils.compressString(s);

        return encryptor.encrypt(bytes);
    }

    private String toJson(List<Permission> base) {
        try {
            return mapper.writeValueAsString(base);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(GooglePermissionsUndoStore.class.getName()).log(Level.WARNING, null, ex);
        }
        // The empty string lets serialise carry on; when read back, that text fails to parse and
        // comes out as an empty list.
        return "";
    }

    private Optional<List<Permission>> fromJson(String json) {

        try {
            // The anonymous TypeReference keeps the element type, so Jackson builds Permission
            // objects rather than maps.
            return Optional.of(mapper.readValue(json, new TypeReference<List<Permission>>() {
            }));
        } catch (IOException ex) {
            Logger.getLogger(GooglePermissionsUndoStore.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }
}
