package com.zenrelix.ascema.patternmatching.validator.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;

/**
 * Base58 over a given 58-character alphabet, and Base58Check: the last four decoded bytes must be
 * the first four bytes of SHA-256(SHA-256(the rest)).
 */
public class Base58 {

    private static final BigInteger BASE = BigInteger.valueOf(58);

    private final char[] alphabet;
    /**
     * Indexed by character code, so every alphabet character must be below 128 or the constructor
     * throws.
     */
    private final int[] indexes = new int[128];

    public Base58(char[] alphabet) {
        this.alphabet = alphabet.clone();
        Arrays.fill(indexes, -1);
        for (int i = 0; i < alphabet.length; i++) {
            // A character listed twice maps to its last position.
            indexes[alphabet[i]] = i;
        }
    }

    /**
     * @return the payload without its checksum, or empty if the text holds a character outside
     * the alphabet, is too short, or its checksum is wrong
     */
    public Optional<byte[]> decodeChecked(String input) {
        Optional<byte[]> decoded = decode(input);
        // Fewer than four bytes cannot hold a checksum. Exactly four leave an empty payload, which
        // is checked against the hash of no bytes.
        if (decoded.isEmpty() || decoded.get().length < 4) {
            return Optional.empty();
        }
        byte[] bytes = decoded.get();
        byte[] payload = Arrays.copyOfRange(bytes, 0, bytes.length - 4);
        byte[] hash = doubleSha256(payload);
        for (int i = 0; i < 4; i++) {
            if (hash[i] != bytes[payload.length + i]) {
                return Optional.empty();
            }
        }
        return Optional.of(payload);
    }

    /**
     * Each leading first-alphabet character stands for one leading zero byte.
     */
    private Optional<byte[]> decode(String input) {
        BigInteger num = BigInteger.ZERO;
        int leadingZeros = 0;
        boolean leading = true;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Non-ASCII characters are refused here, before they could index past the 128-entry
            // table.
            int digit = c < 128 ? indexes[c] : -1;
            if (digit < 0) {
                return Optional.empty();
            }
            // Only zero digits before the first nonzero digit count. Digits 0, 0, 1 give
            // leadingZeros 2, num 1 and the output {0, 0, 1}.
            if (leading && digit == 0) {
                leadingZeros++;
            } else {
                leading = false;
            }
            // num = num * 58 + digit, so digits 1, 0 give 58.
            num = num.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        // With num zero, the output is only the leading zero bytes.
        byte[] body = num.signum() == 0 ? new byte[0] : num.toByteArray();
        // toByteArray adds a sign byte when the top bit is set
        if (body.length > 0 && body[0] == 0) {
            body = Arrays.copyOfRange(body, 1, body.length);
        }
        // The leading zero bytes come first, then the value's bytes aligned to the end.
        byte[] out = new byte[leadingZeros + body.length];
        System.arraycopy(body, 0, out, leadingZeros, body.length);
        return Optional.of(out);
    }

    private static byte[] doubleSha256(byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return sha.digest(sha.digest(data));
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }
}
