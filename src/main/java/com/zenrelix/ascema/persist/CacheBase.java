package com.zenrelix.ascema.persist;

import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.core.cache.IPrunableStore;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the file caches share: a Derby store of Java-serialised entries, one per key, its upkeep,
 * and the handling of parse outcomes.
 *
 * @param <T> what is kept per key
 */
public abstract class CacheBase<T extends Serializable> implements IPrunableStore {

    // named after the cache itself, so its logs read as before
    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Used to cast the entries read back. An entry of another type counts as unreadable and is
     * dropped.
     */
    private final Class<T> type;

    protected final ICacheStorage store;
    /**
     * Each thread gets its own parser, built the first time that thread uses it.
     */
    protected final ThreadLocal<ParserRecursive> parser = ThreadLocal.withInitial(ParserFactory::buildRecurisveParser);
    protected final TikaMimeTypeDetector detector = ParserFactory.buildDetector();

    /**
     * @param name the store's (table's) name
     */
    protected CacheBase(String name, Class<T> type) {
        this.type = type;
        // Each cache opens its store here, and close() releases it.
        store = new CacheStorageDerbyDB(name, false);
    }

    public void close() {
        store.close();
    }

    /**
     * Clears for unit testing
     */
    public void clearForTesting() {
        store.clearForTesting();
    }

    @Override
    public void vacuum() {
        log.info("Vacuum store");
        store.vacuum();
        log.info("Store Vacuumed");
    }

    @Override
    public Optional<LocalDateTime> getMinTimestamp() {
        return store.getMinTimestamp();
    }

    @Override
    public int deleteRowsOlderThan(LocalDateTime olderThan) {
        return store.deleteRowsOlderThan(olderThan);
    }

    protected Optional<T> get(String k) {
        byte[] val = store.get(k);
        // A null or empty value counts as no entry.
        if (val == null || val.length == 0) {
            return Optional.empty();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(val))) {
            // A value of the wrong type throws ClassCastException here, which is caught below.
            return Optional.of(type.cast(in.readObject()));
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            // an unreadable entry, e.g. after a class change, is dropped and fetched and parsed again
            log.log(Level.WARNING, "Dropping cache entry {0}: {1}", new Object[]{k, ex.getMessage()});
            // Removing the entry makes the next get a plain miss instead of the same failure.
            store.remove(k);
            return Optional.empty();
        }
    }

    protected void put(String k, T value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data. That is why toByteArray is called only
        // after this try block.
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(value);
        } catch (IOException ex) {
            // A value that cannot be serialised is only logged. Any earlier entry under k stays as
            // it was.
            log.log(Level.WARNING, "Not cached {0}: {1}", new Object[]{k, ex.getMessage()});
            return;
        }
        store.put(k, baos.toByteArray());
    }

    protected MimeType detect(byte[] content, String name) {
        try {
            return detector.getType(content, name);
        } catch (IOException ex) {
            log.log(Level.WARNING, "type of {0} not detected {1}", new Object[]{name, ex.getMessage()});
            // Detection failure yields INVALID rather than an exception.
            return MimeType.INVALID;
        }
    }

    /**
     * Adds each parse result to parts as a sub part of info, linked to link, and passes errors on;
     * isComplete() is false once the parser reported one.
     */
    protected static class PartsCallback implements IParserCallback {

        private final FileInfoBase info;
        private final String link;
        private final List<FileInfoSubPart> parts;
        private final IIterationErrorsCallback callback;
        /**
         * Starts true and is only ever set to false.
         */
        private boolean complete = true;

        public PartsCallback(FileInfoBase info, String link, List<FileInfoSubPart> parts, IIterationErrorsCallback callback) {
            this.info = info;
            this.link = link;
            this.parts = parts;
            this.callback = callback;
        }

        public boolean isComplete() {
            return complete;
        }

        @Override
        public void callback(ParseResult res) {
            Optional<FileInfoSubPart> part = info.createSubPart(res);
            // Results that give no sub part are skipped.
            if (part.isPresent()) {
                part.get().setLink(link);
                parts.add(part.get());
            }
        }

        @Override
        public void onUnProcessable(UnprocessableFileException ex) {
            complete = false;
            callback.onUnprocessable(ex, link);
        }

        @Override
        public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
            complete = false;
            // The encrypted sub part is added before the callback hears of it.
            String pathname = dealWithPasswordProtected(ex, info, parts, link);
            callback.onPasswordProtected(pathname, link, ex.getMessage());
        }
    }

    /**
     * A password protected file or attachment still yields a sub part from the metadata its parser
     * could read (so file name and metadata patterns still run), marked as encrypted.
     *
     * @return the path of the protected item: the file's path, followed by the attachment's name
     * when the protected item is inside the file
     */
    public static String dealWithPasswordProtected(PasswordProtectedWithMetadataException ex, FileInfoBase fi,
            List<FileInfoSubPart> subParts, String link) {
        MetadataWrapper md = ex.getMetadata();
        // The name comes from the metadata, or else it is the file's own name.
        String name = md.getFileName().orElse(fi.getFileName());
        FileInfoSubPart part = new FileInfoSubPart(name, md, "");
        part.setIsEncrypted(true);
        part.setLink(link);
        subParts.add(part);
        // A null name, or the file's own name, means the protected item is the file itself. For
        // path /docs/a.zip and attachment b.pdf, the result is /docs/a.zip/b.pdf.
        if (name == null || name.equals(fi.getFileName())) {
            return fi.getPath();
        }
        return fi.getPath() + "/" + name;
    }
}
