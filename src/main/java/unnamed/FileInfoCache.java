package unnamed;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.core.cache.IPrunableStore;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches the parsed parts of local files in Derby, keyed by path, so a file that has not changed
 * since it was last parsed (same modified time and size) is not parsed again.
 */
public class FileInfoCache implements IPrunableStore {

    private static final Logger LOG = LogManager.getLogger();

    private final ICacheStorage store;
    private final ThreadLocal<ParserRecursive> parser = ThreadLocal.withInitial(ParserFactory::buildRecurisveParser);
    private final TikaMimeTypeDetector detector = ParserFactory.buildDetector();

    /**
     * What is kept per file: the state it was parsed in, its type and its parsed parts. Parts are
     * only parsed for a type the search asked for.
     */
    record CachedFile(long modified, long size, MimeType mimeType, boolean parsed, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    public FileInfoCache() {
        store = new CacheStorageDerbyDB("filecache", false);
        // close on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            store.close();
        }));
    }

    /**
     * The file's info with its parsed parts, from the cache when the file is unchanged, else
     * parsed now. Empty, after telling the callback, when the file can't be read.
     */
    public Optional<FileInfo> parseFileInfo(Path path, BasicFileAttributes attrs, ExtensionMatcher extensionMatcher, IIterationErrorsCallback callback) {
        String key = path.toAbsolutePath().toString();
        String name = path.getFileName() == null ? key : path.getFileName().toString();
        long modified = attrs.lastModifiedTime().toMillis();

        Optional<CachedFile> cached = get(key).filter(c -> c.modified() == modified && c.size() == attrs.size());
        FileInfo info;
        try {
            MimeType mime = cached.isPresent() ? cached.get().mimeType() : detector.getType(path);
            String owner = Files.getOwner(path).getName();
            info = new FileInfo(path, new FileDates(attrs), attrs.size(), name, FilenameUtils.getExtension(name), mime,
                    FilePermissionReader.getPermissions(path, owner));
        } catch (IOException ex) {
            LOG.warn("Can't read {}: {}", path, ex.getMessage());
            callback.onUnprocessable(new UnprocessableFileException(key, ex), "");
            return Optional.empty();
        }

        boolean supported = info.supportedMimeType(extensionMatcher);
        if (cached.isPresent() && (cached.get().parsed() || !supported)) {
            info.setSubParts(new ArrayList<>(cached.get().parts()));
            return Optional.of(info);
        }

        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        ErrorTracker errors = new ErrorTracker(callback);
        if (supported) {
            AtomicInteger charCount = new AtomicInteger();
            parser.get().parse(path, new ParseResultCallback(charCount, name, info, parts, errors));
            LOG.debug("Parsed {} characters from {}", charCount.get(), path);
        }
        info.setSubParts(new ArrayList<>(parts));
        // a file that failed to parse is parsed (and reported) again next time
        if (!errors.failed) {
            put(key, new CachedFile(modified, attrs.size(), info.getMimeType(), supported, parts));
        }
        return Optional.of(info);
    }

    /**
     * Commit the store
     */
    public synchronized void persist() {
        store.commit();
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

    @Override
    public Optional<LocalDateTime> getMinTimestamp() {
        return store.getMinTimestamp();
    }

    @Override
    public int deleteRowsOlderThan(LocalDateTime olderThan) {
        return store.deleteRowsOlderThan(olderThan);
    }

    private Optional<CachedFile> get(String k) {
        byte[] val = store.get(k);
        if (val == null || val.length == 0) {
            return Optional.empty();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(val))) {
            return Optional.of((CachedFile) in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            // an unreadable entry, e.g. after a class change, is dropped and the file parsed again
            LOG.warn("Dropping cache entry {}: {}", k, ex.getMessage());
            store.remove(k);
            return Optional.empty();
        }
    }

    private void put(String k, CachedFile value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(value);
        } catch (IOException ex) {
            LOG.error("Can't store {}: {}", k, ex.getMessage());
            return;
        }
        store.put(k, baos.toByteArray());
    }

    /**
     * Passes errors on to the search and notes that there were some.
     */
    private static final class ErrorTracker implements IIterationErrorsCallback {

        private final IIterationErrorsCallback callback;
        private boolean failed = false;

        ErrorTracker(IIterationErrorsCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPasswordProtected(String filepath, String link, String reason) {
            failed = true;
            callback.onPasswordProtected(filepath, link, reason);
        }

        @Override
        public void onUnprocessable(UnprocessableFileException ex, String link) {
            failed = true;
            callback.onUnprocessable(ex, link);
        }

        @Override
        public void onNoCloudConnection(String reason) {
            callback.onNoCloudConnection(reason);
        }

        @Override
        public void onServerFiveHundred(String path, String reason, NamedArea area) {
            callback.onServerFiveHundred(path, reason, area);
        }
    }
}
