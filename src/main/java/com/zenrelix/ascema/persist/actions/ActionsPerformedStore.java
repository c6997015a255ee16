package com.zenrelix.ascema.persist.actions;

import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * Store the mapping between objects and the actions which have been performed
 * (or undone) on them. Think of this like a journal, where we log each action
 * which has been performed.
 *
 */
public class ActionsPerformedStore implements IActionsPerformedStore {

      private static final Logger LOG = Logger.getLogger(ActionsPerformedStore.class.getName());

      private final ICacheStorage store;

      public static ActionsPerformedStore getStore() {
            return new ActionsPerformedStore("actperformedstore");
      }

      /**
       * A null file name selects the test variant: the same store name, with true passed as the
       * second argument.
       */
      public static ActionsPerformedStore getStoreForTest() {
            return new ActionsPerformedStore(null);
      }

      private ActionsPerformedStore(String filename) {
            if (filename == null) {
                  store = new CacheStorageDerbyDB("actperformedstore", true);
            } else {
                  store = new CacheStorageDerbyDB(filename, false);
            }
            // Every instance registers its own hook that closes the store at JVM exit, and that
            // hook keeps the instance reachable until then.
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
       * Keys join template id, object id and action with no separator. Reads, writes and removals
       * must build them the same way.
       */
      @Override
      public int removeEntry(String taskTemplateId, String id, String action) {
            return store.remove(taskTemplateId + id + action);
      }

      /**
       * Will return an empty Optional when nothing has been recorded for the
       * given task template, object and action.
       *
       * @param taskTemplateId
       * @param id
       * @param action
       * @return true if performed, false if undone
       */
      @Override
      public Optional<Boolean> get(String taskTemplateId, String id, String action) {
            byte[] val = store.get(taskTemplateId + id + action);
            if (val == null) {
                  return Optional.empty();
            }
            // Stored values are the bytes of "true" or "false". Any value other than "true" reads
            // as undone (false).
            String valStr = new String(val);
            return Optional.of(valStr.equals("true"));
      }

      /**
       *
       * @param taskTemplateId
       * @param id
       * @param action
       * @return true if the action has already been performed on the object
       */
      @Override
      public boolean isAlreadyPerformed(String taskTemplateId, String id, String action) {
            Optional<Boolean> check = get(taskTemplateId, id, action);
            return check.isPresent() && check.get();
      }

      @Override
      public boolean isAlreadyUndone(String taskTemplateId, String id, String action) {
            // Only an explicit undo counts here; an absent entry returns false.
            Optional<Boolean> check = get(taskTemplateId, id, action);
            return check.isPresent() && !check.get();
      }

      @Override
      public boolean isNotPerformed(String taskTemplateId, String id, String action) {
            // True both when nothing was recorded and when the action was undone.
            Optional<Boolean> check = get(taskTemplateId, id, action);
            return check.isEmpty() || !check.get();
      }

      /**
       * Records the action as performed on the object.
       *
       * @param taskTemplateId
       * @param objectId
       * @param action
       * @return always true
       */
      @Override
      public boolean putPerformed(String taskTemplateId, String objectId, String action) {
            // This overwrites any earlier undo record for the same key, so the latest put wins.
            byte[] v = "true".getBytes();
            store.put(taskTemplateId + objectId + action, v);
            return true;
      }

      @Override
      public boolean putUndo(String taskTemplateId, String objectId, String action) {
            byte[] v = "false".getBytes();
            store.put(taskTemplateId + objectId + action, v);
            return true;
      }

}
