/*
 * Serializable pairing of a file name with that file's full contents held in memory. The stream
 * constructor reads the whole stream into a byte array with commons-compress IOUtils, and the
 * contents are handed out as a ByteBuffer.
 */
package com.zenrelix.ascema.endpointclassification.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.commons.compress.utils.IOUtils;

public class FileHolder implements Serializable {
    private static final long serialVersionUID = 42L;

    private final byte[] contents;
    private final String name;
    
    public FileHolder(){
        contents = null;
        name = null;
    }

    public FileHolder(String name, InputStream stream) throws IOException {
        this.name = name;
        this.contents = IOUtils.toByteArray(stream);
    }
    
    public FileHolder(String name, byte[] contents){
        this.contents = contents;
        this.name = name;
    }

    public String getFileName(){
        return name;
    }

    /**
     * ByteBuffer.wrap does not copy, so writes through the buffer change the held bytes.
     */
    public ByteBuffer getContentsAsByteBuffer() {
        return ByteBuffer.wrap(contents);
    }
}
