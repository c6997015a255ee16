/*
 * Compresses bytes and strings with LZ4, putting the original length in front of each compressed
 * block because the fast decompressor needs the exact output size. compress and decompress form a
 * pair over that framing. The string helpers use the platform default charset in both directions,
 * so both ends must share that charset. Failures in the string helpers are logged and turn into an
 * empty array or empty string.
 */
package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class Lz4ByteCompression {

    private static final Logger LOG = Logger.getLogger(Lz4ByteCompression.class.getName());
    /**
     * Created once and shared by all calls; fastestInstance picks the quickest LZ4 implementation
     * available at runtime.
     */
    private static final LZ4Factory LZ4_FACTORY = LZ4Factory.fastestInstance();

    static byte[] compressString(String in) {
        try {
            return compress(in.getBytes());
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return new byte[0];
    }

    static String decompressToString(byte[] in) {
        try {
            byte[] dec = decompress(in);
            return new String(dec);
        } catch (IOException | DataFormatException ex) {
            Logger.getLogger(Lz4ByteCompression.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";

    }

    static byte[] compress(byte[] data) throws IOException {
        LZ4Compressor compressor = LZ4_FACTORY.fastCompressor();

        // Output layout is a 4-byte big-endian original length followed by the compressed bytes;
        // for example, 100 input bytes that compress to 30 give a 34-byte result whose first four
        // bytes are 0, 0, 0, 100.
        int decompressedLength = data.length;
        int maxCompressedLength = compressor.maxCompressedLength(decompressedLength);
        // Sized to the worst case so compression never runs out of room; only the first
        // compressedLength bytes are copied to the output.
        byte[] compressed = new byte[maxCompressedLength];
        int compressedLength = compressor.compress(data, 0, decompressedLength,
                compressed, 0, maxCompressedLength);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(baos);
        w.writeInt(decompressedLength);
        w.write(compressed, 0, compressedLength);

        return baos.toByteArray();
    }

    static byte[] decompress(byte[] data) throws IOException, DataFormatException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        int decompressedLength = dis.readInt();

        LZ4FastDecompressor decompressor = LZ4_FACTORY.fastDecompressor();
        byte[] restored = new byte[decompressedLength];
        // Starts reading at offset 4 to skip the length header that readInt consumed; the fast
        // decompressor reads only as much input as it needs to produce exactly decompressedLength
        // bytes.
        decompressor.decompress(data, 4, restored, 0, decompressedLength);
        return restored;
    }

}
