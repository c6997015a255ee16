/*
 * Converts BaseCommand objects to and from byte arrays using Java object serialisation. It writes
 * with a standard ObjectOutputStream and reads back through SerialKiller, which is built with the
 * resource path "/jobser.conf". The public methods catch failures, log them and return an empty
 * array or null instead of throwing, so callers must check for those results.
 */
package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandSerialiser {

    private static final Logger LOG = Logger.getLogger(CommandSerialiser.class.getName());

    /**
     * Returns the serialised bytes, or a zero-length array when writing fails; a successful write
     * always includes the object stream header, so an empty result marks a failure.
     */
    public static byte[] toByteArray(BaseCommand base) {
        try {
            return writeObject(base);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return new byte[0];
    }

    /**
     * Returns null when the bytes cannot be read or name a class that cannot be loaded; a
     * ClassCastException from a stream holding some other object type is not caught here and
     * propagates.
     */
    public static BaseCommand fromByteArray(byte[] bytes) {
        try {
            return readObject(bytes);
        } catch (IOException | ClassNotFoundException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    private static byte[] writeObject(BaseCommand base) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos)) {
            out.writeObject(base);
            return bos.toByteArray();

        }
    }

    private static BaseCommand readObject(byte[] bytes) throws IOException, ClassNotFoundException {
        // Try-with-resources closes both streams after the read, in reverse order of opening.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             ObjectInput in = new SerialKiller(bis, "/jobser.conf")) {
            return (BaseCommand) in.readObject();
        }
    }

}
