/*
 * Wraps Snappy compression for raw byte arrays and for strings. compressString and
 * decompressToString form a pair: text is encoded as UTF-8 before compression and decoded as UTF-8
 * afterwards. The byte methods throw IOException, while decompressToString logs failures and
 * returns an empty string.
 */
package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xerial.snappy.Snappy;

public class CompressionUtils {

    public static byte[] compressString(String in) throws UnsupportedEncodingException, IOException {
        return Snappy.compress(in.getBytes("UTF-8"));
    }

    public static byte[] compress(byte[] in) throws IOException {
        return Snappy.compress(in);
    }

    public static byte[] decompress(byte[] in) throws IOException {
        return Snappy.uncompress(in);
    }

    /**
     * Returns "" on failure, which is also what a compressed empty string decodes to, so callers
     * cannot tell the two apart.
     */
    public static String decompressToString(byte[] in) {
        try {
            byte[] ret = Snappy.uncompress(in);
            return new String(ret, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(CompressionUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CompressionUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }
}
