/*
 * Classifies a file into coarse MimeType categories. CommonFileTypes is consulted first, by
 * filename or path. Only when it has no answer does Tika's detector run on the content, with the
 * name as a hint. The detected media type is then mapped by walking up its supertypes until a
 * known category is reached.
 */
package com.zenrelix.ascema.parsers;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;

public class TikaMimeTypeDetector {

    private static final Logger LOG = Logger.getLogger(TikaMimeTypeDetector.class.getName());
    /**
     * Log level for detections that the filename lookup could not resolve.
     */
    private static final Level MISS_LEVEL = Level.INFO;
    private final TikaConfig tika;
    private final Detector detector;
    private final MediaTypeRegistry registry;


    TikaMimeTypeDetector() throws TikaException, IOException {
        tika = new TikaConfig();
        detector = tika.getDetector();
        registry = tika.getMediaTypeRegistry();
    }

    public MimeType getType(byte[] bytes, String filename) throws IOException {
        Optional<MimeType> type = CommonFileTypes.getType(filename);
        if (type.isPresent()) {
            return type.get();
        }
        Metadata metadata = new Metadata();
        metadata.set("resourceName", filename);

        try (TikaInputStream stream = TikaInputStream.get(bytes, metadata)) {
            MediaType mimetype = detector.detect(stream, metadata);
            // A filename that has an extension but still needed Tika detection is logged as a
            // lookup miss.
            if (filename.contains(".")) { // otherwise can not determine mime type
                LOG.log(MISS_LEVEL, "mime type miss {0} was {1}", new Object[] { filename, mimetype });
            }
            return fromMediaType(mimetype);
        }
    }

    public MimeType getType(Path path) throws IOException {

        Optional<MimeType> type = CommonFileTypes.getType(path);
        if (type.isPresent()) return type.get();

        Metadata metadata = new Metadata();

        // The resource name lets the detector use the file extension alongside the content bytes.
        metadata.set("resourceName", path.toAbsolutePath().toString());

        MediaType mimetype;
        try (TikaInputStream stream = TikaInputStream.get(path)) {
            mimetype = detector.detect(stream, metadata);
        } catch (Throwable t){
            // Failures are logged and rethrown unchanged.
            LOG.warning(t.getMessage());
            throw t;
        }

        return fromMediaType(mimetype);
    }


    /**
     * Recurses through the registry's supertypes, so a type registered under application/zip
     * resolves to ZIP. A type with no supertype reaches null and ends as INVALID.
     */
    private MimeType fromMediaType(MediaType mt) {
        if (mt == null) return MimeType.INVALID;
        if (isText(mt)) return MimeType.TEXT;
        if (isCSV(mt)) return MimeType.TEXT;

        if (mt.equals(MediaType.OCTET_STREAM)) return MimeType.BINARY;
        if (mt.equals(MediaType.APPLICATION_ZIP)) return MimeType.ZIP;

        return fromMediaType(registry.getSupertype(mt));
    }

    private boolean isText(MediaType mt) {
        return (mt.equals(MediaType.APPLICATION_XML) || mt.equals(MediaType.TEXT_HTML) || mt.equals(MediaType.TEXT_PLAIN) || mt.equals(MediaType.EMPTY));
    }

    /**
     * Matches any top-level type whose subtype is csv, such as text/csv.
     */
    private boolean isCSV(MediaType mt) {
        return (mt.getSubtype().equals("csv"));
    }
}
