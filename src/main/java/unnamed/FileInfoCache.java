package unnamed;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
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
public class FileInfoCache extends CacheBase<FileInfoCache.CachedFile> {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * What is kept per file: the state it was parsed in, its type and its parsed parts. Parts are
     * only parsed for a type the search asked for.
     */
    record CachedFile(long modified, long size, MimeType mimeType, boolean parsed, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    public FileInfoCache() {
        // Entries are stored under the name "filecache".
        super("filecache", CachedFile.class);
        // close on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Closes the store even when the agent exits without any other shutdown step.
            store.close();
        }));
    }

    /**
     * The file's info with its parsed parts, from the cache when the file is unchanged, else
     * parsed now. Empty, after telling the callback, when the file can't be read.
     */
    public Optional<FileInfo> parseFileInfo(Path path, BasicFileAttributes attrs, ExtensionMatcher extensionMatcher, IIterationErrorsCallback callback) {
        // Keyed by absolute path, so relative and absolute forms of one file share an entry.
        String key = path.toAbsolutePath().toString();
        String name = path.getFileName().toString();
        long modified = attrs.lastModifiedTime().toMillis();

        // An entry counts only when both the modified time (in milliseconds) and the size match.
        // Otherwise the type is detected and the file is parsed again.
        Optional<CachedFile> cached = get(key).filter(c -> c.modified() == modified && c.size() == attrs.size());
        FileInfo info;
        try {
            // The cached MIME type skips detection, but the owner and permissions are always read
            // fresh.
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
        // Reuse the entry when its parts were parsed, or when the type is not wanted now. An entry
        // cached unparsed is parsed once a search asks for its type.
        if (cached.isPresent() && (cached.get().parsed() || !supported)) {
            // A copy, so changes to the file info's list do not reach the cached entry.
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
            // The parsed flag records whether parsing was attempted, so unsupported types are
            // cached with no parts.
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
     * Passes errors on to the search and notes that there were some.
     */
    private static final class ErrorTracker implements IIterationErrorsCallback {

        private final IIterationErrorsCallback callback;
        /**
         * Only password-protected and unprocessable files count as failures. Cloud and server
         * errors are passed on and still allow caching.
         */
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
