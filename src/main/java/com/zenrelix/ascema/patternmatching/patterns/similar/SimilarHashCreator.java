/*
 * Turns parsed text into a TLSH similarity hash, giving empty for text under 256 UTF-8 bytes.
 * tooShort applies the same threshold so callers can check before hashing.
 */
package com.zenrelix.ascema.patternmatching.patterns.similar;

import com.trendmicro.tlsh.TlshCreator;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates TLSH similarity hashes of parsed text
 */
public class SimilarHashCreator {

    public static boolean tooShort(String parsed) {

        try {
            // Counts bytes, not characters: 128 two-byte characters such as 'é' make 256 bytes and
            // pass.
            return parsed.getBytes("UTF-8").length < 256;
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SimilarHashCreator.class.getName()).log(Level.SEVERE, null, ex);
        }

        return true;
    }

    public static Optional<String> createHash(String parsed) {

        byte[] bytes = parsed.getBytes(StandardCharsets.UTF_8);

        if (bytes.length < 256) {
            return Optional.empty();
        }

        TlshCreator creator = new TlshCreator();
        creator.update(bytes);

        // The hash can still be invalid above the threshold, and then empty is returned.
        if (creator.isValid()) {
            return Optional.of(creator.getHash().getEncoded());
        }

        return Optional.empty();
    }

}
