/*
 * Keeps one string per task template and object pair in a CacheStorageDerbyDB table, so the
 * information can be taken off an object and put back later. put compresses the string and then
 * encrypts it. get decrypts and then decompresses, so the two orders must stay mirrored or stored
 * values become unreadable. An empty string is swapped for a marker before storing, because a
 * zero-length stored value is read back as nothing. Each instance registers a shutdown hook that
 * closes its store.
 */
package com.zenrelix.ascema.persist.actions;

import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CompressionUtils;
import com.zenrelix.ascema.persist.ByteEncryptor;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Store task template information per object, so that it can be taken off the
 * object and re-inserted later. Values are compressed and encrypted.
 *
 */
public class SimpleUndoStore {

      private static final Logger LOG = Logger.getLogger(SimpleUndoStore.class.getName());
      /**
       * Marker stored in place of an empty string; get turns it back into "", so a caller who
       * stores this exact text also gets "" back.
       */
      private final String DUMMY_VAL = "##DUMMY_VAL##";

      private final ICacheStorage store;
      private final ByteEncryptor encryptor;

      public static SimpleUndoStore getStore() {
            return new SimpleUndoStore("seclevelundo");
      }

      public static SimpleUndoStore getStoreForTest() {
            return new SimpleUndoStore(null);
      }

      /**
       * A null filename, as passed by getStoreForTest, opens the same fixed name with the second
       * argument true; getStore passes the name with false.
       */
      private SimpleUndoStore(String filename) {
            if (filename == null) {
                  store = new CacheStorageDerbyDB("seclevelundo", true);
            } else {
                  store = new CacheStorageDerbyDB(filename, false);
            }
            encryptor = ByteEncryptor.getInstance();
            // Closes the store when the JVM exits; each constructed instance adds its own hook.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> close()));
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
       * The key is taskTemplateId and id joined with no separator, the same form put and get
       * build, so all three must change together.
       */
      public int removeEntry(String taskTemplateId, String id) {
            return store.remove(taskTemplateId + id);
      }

      /**
       * An empty string is returned when an empty value was stored; an empty
       * Optional is returned when nothing was stored or it could not be read.
       *
       * @param taskTemplateId
       * @param id
       * @return
       */
      public Optional<String> get(String taskTemplateId, String id) {
            try {
                  byte[] val = store.get(taskTemplateId + id);
                  if (val == null) {
                        return Optional.empty();
                  }
                  String des = deserialise(val);
                  if (des != null) {
                        if (des.equals(DUMMY_VAL)) {
                              return Optional.of("");
                        }
                        return Optional.of(des);
                  }
            } catch (IOException ex) {
                  Logger.getLogger(SimpleUndoStore.class.getName()).log(Level.SEVERE, null, ex);
            }
            return Optional.empty();
      }

      /**
       * info must not be null; returns false only when compressing or encrypting throws an
       * IOException, which is logged.
       */
      public boolean put(String taskTemplateId, String objectId, String info) {
            try {
                  if (info.isEmpty()) {
                        info = DUMMY_VAL;
                  }
                  byte[] v = serialise(info);
                  store.put(taskTemplateId + objectId, v);
                  return true;
            } catch (IOException ex) {
                  Logger.getLogger(SimpleUndoStore.class.getName()).log(Level.SEVERE, null, ex);
            }
            return false;
      }

      private String deserialise(byte[] in) throws IOException {
            // A zero-length stored value yields null, which get reports as an empty Optional.
            if (in.length == 0) {
                  return null;
            }
            byte[] bytes = encryptor.decrypt(in);
            return CompressionUtils.decompressToString(bytes);
      }

      private byte[] serialise(String info) throws IOException {
            return encryptor.encrypt(CompressionUtils.compressString(info));
      }

}
