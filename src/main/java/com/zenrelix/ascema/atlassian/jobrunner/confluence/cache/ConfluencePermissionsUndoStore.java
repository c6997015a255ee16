/*
 * Stores each item's restrictions from before a restrict action, keyed by task id and content id,
 * in a Derby-backed cache. Values are written as JSON, compressed, then encrypted, and read back
 * in the reverse order. PermissionsAction puts an entry when it restricts, treats a present entry
 * as already restricted, and removes it after a successful restore.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CompressionUtils;
import com.zenrelix.ascema.persist.ByteEncryptor;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfluencePermissionsUndoStore
{
    private static final Logger LOG = Logger.getLogger(ConfluencePermissionsUndoStore.class.getName());
    private final ICacheStorage store;
    private final ByteEncryptor encryptor;

    /**
     * Uses the "permissionsundo" store with the flag set to false; getStoreForTest reaches the
     * same name with the flag set to true.
     */
    public static ConfluencePermissionsUndoStore getStore()
    {
        return new ConfluencePermissionsUndoStore("permissionsundo");
    }

    public static ConfluencePermissionsUndoStore getStoreForTest()
    {
        return new ConfluencePermissionsUndoStore(null);
    }

    private ConfluencePermissionsUndoStore(String filename)
    {
        if (filename == null){
            store = new CacheStorageDerbyDB("permissionsundo", true);
        }
        else{
            store = new CacheStorageDerbyDB(filename, false);
        }
        encryptor = ByteEncryptor.getInstance();
        //close db on exit
        Runtime.getRuntime().addShutdownHook(new Thread(()->
            {
                // Each instance registers its own shutdown hook, so every store created is closed
                // when the JVM exits.
                close();
            })
        );
    }

    public void close()
    {
        store.close();
    }

    public void clearForTesting()
    {
        store.clearForTesting();
    }

    /**
     * Vacuums the store
     */
    public void vacuum()
    {
        LOG.info("Vacuum store");
        store.vacuum();
        LOG.info("Store Vacuumed");
    }

    /**
     * Commits pending writes to the underlying store.
     */
    public void persist()
    {
        store.commit();
    }

    /**
     * The key is taskTemplateId followed directly by id, with no separator; get and put build it
     * the same way. Returns the value from the underlying store's remove.
     */
    public int removeEntry(String taskTemplateId, String id)
    {
        return store.remove(taskTemplateId+id);
    }
    
    /**
     * Returns empty when there is no value, when the stored value is zero-length, or when decoding
     * throws IOException, which is logged.
     */
    public Optional<ContentRestrictions> get(String taskTemplateId, String id)
    {
        try
        {
            byte[] val = store.get(taskTemplateId + id);
            if (val == null)
            {
                return Optional.empty();
            } else
            {
                ContentRestrictions des = deserialise(val);
                if (des!= null)
                {
                    return Optional.of(des);
                }
            }
        } catch (IOException ex)
        {
            Logger.getLogger(ConfluencePermissionsUndoStore.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Returns false only when serialising throws IOException, which is logged.
     */
    public boolean put(String taskTemplateId, String objectId, ContentRestrictions info)
    {
        try
        {
            byte[] v = serialise(info);
            store.put(taskTemplateId + objectId, v);
            return true;
        } catch (IOException ex)
        {
            Logger.getLogger(ConfluencePermissionsUndoStore.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }
    
    /**
     * A zero-length value means no entry. Otherwise the bytes are decrypted, decompressed to a
     * string, and parsed as JSON, which undoes the steps of serialise in reverse.
     */
    private ContentRestrictions deserialise(byte[] in) throws IOException {
        if (in.length == 0) {
            return null;
        }
        byte[] bytes = encryptor.decrypt(in);
        String s = CompressionUtils.decompressToString(bytes);
        JSONObject obj = new JSONObject(s);
        return new ContentRestrictions(obj);
    }

    /**
     * Compresses before encrypting. deserialise depends on this exact order.
     */
    private byte[] serialise(ContentRestrictions info) throws IOException {
        // It must have a jsonobject equivalent
        JSONObject obj = info.getAsJson();
        String s = obj.toString();
        byte[] bytes = CompressionUtils.compressString(s);
        return encryptor.encrypt(bytes);
    }
    
 }
