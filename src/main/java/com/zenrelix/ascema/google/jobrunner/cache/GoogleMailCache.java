/*
 * Keeps Gmail messages in a Derby-backed store as Java-serialised bytes keyed by the Gmail message
 * id. getParsedMimeMessage looks in the store first; only on a miss does it fetch the raw message
 * from the Gmail API, parse it with the shared mail session and write it back. Writes become
 * durable through persist, which commits the store. Vacuum, minimum timestamp and row deletion
 * pass straight to the store so a pruner can trim old entries.
 */
package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.core.cache.IPrunableStore;
import com.zenrelix.ascema.google.jobrunner.ParsedMimeMessage;
import com.zenrelix.ascema.google.jobrunner.SerializableMimeMessage;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caching gmail locally
 */
public class GoogleMailCache implements IPrunableStore {

    private static final Logger LOG = Logger.getLogger(GoogleMailCache.class.getName());
    
    private final ICacheStorage store;
   // The (shared) JVM session
    private final Session session;

    
    /**
     * ctor
     *
     * @param name
     */
    public GoogleMailCache(String name) {
        // new Session object's properties
        Properties props = new Properties();
        // The mailcap entries are added to the JVM-wide default command map and set back as the
        // default, so every mail parser in the process sees these content handlers, not just this
        // cache.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);

      
        
        // Get a Session object with the default properties.
        session = Session.getDefaultInstance(props, null);
        
      
        // A null name opens a store called "test" with the flag set to true; any other name opens
        // that store with the flag false.
        if ( name == null ) {
            store = new CacheStorageDerbyDB("test", true);
        } else {
            store = new CacheStorageDerbyDB(name, false);
        }
        
        // close on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            close();
        }));
    }

    /**
     * Close the cache
     */
    public void close() {
        store.close();
    }
    
    /**
     * Gets mime message from the cache or retrieves it from the gmail server.
     *
     * @param service the web service for getting information from google
     * @param m the message
     * @param userOrGroupId the user or group id the message belongs to
     * @return the message
     */
    public synchronized Optional<ParsedMimeMessage> getParsedMimeMessage(Gmail service, Message m, String userOrGroupId) throws IOException, Exception {
        // On a hit the stored message is wrapped directly, with no network call.
        Optional<SerializableMimeMessage> opt = get(m.getId());
        if (opt.isPresent()) {
            ParsedMimeMessage ret = new ParsedMimeMessage(opt.get());
            return Optional.of(ret);
        }
        // Format "raw" asks Gmail for the whole message as one encoded string, which
        // ParsedMimeMessage parses using the session.
        Message msg = service.users().messages().get(userOrGroupId, m.getId()).setFormat("raw").execute();
        if (msg == null) {
            return Optional.empty();

        }
        ParsedMimeMessage ret = new ParsedMimeMessage(session, msg);
        // The entry is keyed by the id of the message passed in and stays uncommitted until
        // persist is called.
        put(m.getId(), ret.getMimeMessage());
        return Optional.of(ret);
    }

    /**
     * Clears for unit testing
     */
    public void clearForTesting() {
        store.clearForTesting();
    }

    @Override
    public void vacuum() {
        LOG.info("Vacuum store");
        store.vacuum();
        LOG.info("Store Vacuumed");
    }

    /**
     * Commit the store
     */
    public synchronized void persist() {
        store.commit();
    }

    protected Optional<SerializableMimeMessage> get(String k) {
        byte[] val = store.get(k);
        if (val == null) {
            return Optional.empty();
        }
        // A null from deserialise counts as a miss, so the caller falls through to the Gmail
        // fetch.
        SerializableMimeMessage des = deserialise(val);
        if (des == null) {
            return Optional.empty();
        }
        return Optional.of(des);
    }

    protected boolean put(String k, SerializableMimeMessage info) {
        byte[] v = serialise(info);
        // If serialisation failed, an empty array is stored; reading it back makes the
        // ObjectInputStream constructor throw, which the outer catch logs before returning null,
        // so that id is fetched again.
        store.put(k, v);
        return true;
    }

    private SerializableMimeMessage deserialise(byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            try {
                try (ObjectInputStream objectIn = new ObjectInputStream(bais)) {
                    SerializableMimeMessage info = null;
                    try {
                        // When the bytes cannot be read as a SerializableMimeMessage, the error is
                        // logged, store.clean is called and null is returned as a miss.
                        info = (SerializableMimeMessage) objectIn.readObject();
                    } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                        String warning = ex.getLocalizedMessage();
                        LOG.log(Level.SEVERE, warning);
                        warning = "Cleaning cache";
                        LOG.info(warning);
                        store.clean();
                        return null;
                    }
                    return info;
                }
            } finally {
                try {
                    bais.close();
                } catch (IOException ex) {
                    Logger.getLogger(GoogleMailCache.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    private byte[] serialise(SerializableMimeMessage info) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Closing the ObjectOutputStream before toByteArray flushes its buffer, so the
            // returned bytes hold the whole object.
            try (ObjectOutputStream objectOut = new ObjectOutputStream(baos)) {
                objectOut.writeObject(info);
            }
            return baos.toByteArray();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return new byte[0];
        }
    }

    @Override
    public Optional<LocalDateTime> getMinTimestamp() {
        return store.getMinTimestamp();
    }

    @Override
    public int deleteRowsOlderThan(LocalDateTime olderThan) {
        return  store.deleteRowsOlderThan(olderThan);
    }

}
