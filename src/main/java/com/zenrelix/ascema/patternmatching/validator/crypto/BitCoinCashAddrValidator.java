package com.zenrelix.ascema.patternmatching.validator.crypto;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.util.Locale;

/**
 * Bitcoin Cash CashAddr: an optional prefix and ':' (default "bitcoincash"), then base32 data whose
 * last eight characters are a BCH checksum over the prefix and the data. The address is valid when
 * the 40-bit polymod of prefix (low 5 bits of each character), a zero separator and the data is 0.
 */
public class BitCoinCashAddrValidator implements IValidator {

    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final String DEFAULT_PREFIX = "bitcoincash";
    private static final long[] GENERATOR = {0x98f2bc8e61L, 0x79b76d99e2L, 0xf33e5fb3c4L, 0xae2eabe2a8L, 0x1e4f43e470L};

    @Override
    public boolean validate(String term) {
        // mixed case is not allowed
        if (!term.equals(term.toLowerCase(Locale.ROOT)) && !term.equals(term.toUpperCase(Locale.ROOT))) {
            return false;
        }
        String addr = term.toLowerCase(Locale.ROOT);
        // ':' is not in the data charset, so the last colon ends the prefix.
        int colon = addr.lastIndexOf(':');
        // Without a colon, the checksum must still cover the default prefix.
        String prefix = colon < 0 ? DEFAULT_PREFIX : addr.substring(0, colon);
        String data = addr.substring(colon + 1);
        // The data must hold more than the eight checksum characters.
        if (prefix.isEmpty() || data.length() <= 8) {
            return false;
        }
        long c = 1;
        for (int i = 0; i < prefix.length(); i++) {
            // Only the low 5 bits of each prefix character enter the checksum.
            c = step(c, prefix.charAt(i) & 0x1f);
        }
        c = step(c, 0);
        for (int i = 0; i < data.length(); i++) {
            int v = CHARSET.indexOf(data.charAt(i));
            if (v < 0) {
                return false;
            }
            c = step(c, v);
        }
        // The CashAddr polymod is this state XOR 1, and it must be 0.
        return (c ^ 1) == 0;
    }

    private static long step(long c, int value) {
        // 40-bit state: bits 35-39 choose the generator words, and the low 35 bits shift up by 5.
        long top = c >>> 35;
        c = (c & 0x07ffffffffL) << 5 ^ value;
        for (int i = 0; i < 5; i++) {
            if ((top >>> i & 1) != 0) {
                c ^= GENERATOR[i];
            }
        }
        return c;
    }
}
