package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.net.URL;
import java.nio.ByteBuffer;

import org.apache.commons.configuration.ConfigurationException;

/**
 * An ObjectInputStream that resolves only the classes that an allow-list resource admits (e.g.
 * "/jobser.conf", in the format of org.nibblesec serialkiller). The check is the library's: each
 * class name is handed to its SerialKiller, which refuses a class that no allow-list pattern
 * matches with an InvalidClassException.
 */
public class SerialKiller extends ObjectInputStream {

    private final Filter filter;

    public SerialKiller(InputStream in, String configResource) throws IOException {
        super(in);
        // Built after super(in) has already read the stream header. A missing or unreadable
        // allow-list fails this constructor with an IOException.
        this.filter = Filter.create(configResource);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Called for every class in the stream, including those of nested objects, so a rejected
        // class ends readObject with an exception.
        return filter.check(desc);
    }

    /**
     * The library's look-ahead stream, given the config by URL (it can't find a class path
     * resource by its own name) and an empty stream, used only for its class check.
     */
    private static final class Filter extends org.nibblesec.tools.SerialKiller {

        /**
         * The 4-byte stream header that ObjectInputStream's constructor reads at once; without it
         * super would throw StreamCorruptedException.
         */
        private static final byte[] EMPTY_STREAM = ByteBuffer.allocate(4)
                .putShort(ObjectStreamConstants.STREAM_MAGIC)
                .putShort(ObjectStreamConstants.STREAM_VERSION).array();

        private Filter(String configUrl) throws IOException, ConfigurationException {
            super(new ByteArrayInputStream(EMPTY_STREAM), configUrl);
        }

        static Filter create(String configResource) throws IOException {
            // Resolved relative to this class's package unless the name starts with '/', as
            // "/jobser.conf" does.
            URL url = SerialKiller.class.getResource(configResource);
            if (url == null) {
                throw new FileNotFoundException("Serialisation allow-list not found: " + configResource);
            }
            try {
                return new Filter(url.toString());
            } catch (ConfigurationException ex) {
                throw new IOException("Serialisation allow-list unreadable: " + configResource, ex);
            }
        }

        /**
         * Exposes the library's protected resolveClass, which applies the allow-list.
         */
        Class<?> check(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            return resolveClass(desc);
        }
    }
}
