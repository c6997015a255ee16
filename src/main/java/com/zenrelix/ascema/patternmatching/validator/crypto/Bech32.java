package com.zenrelix.ascema.patternmatching.validator.crypto;

/**
 * Checks segregated-witness addresses: Bech32 (BIP 173) for witness version 0 and Bech32m
 * (BIP 350) for versions 1 to 16, with the program length rules of BIP 141.
 */
final class Bech32 {

    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final int[] GENERATOR = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};
    private static final int BECH32_CONST = 1;
    private static final int BECH32M_CONST = 0x2bc830a3;

    private Bech32() {
    }

    /**
     * @param hrp the human-readable part the address must carry, e.g. "bc"
     */
    static boolean isValidSegwitAddress(String hrp, String addr) {
        // Only all-lower-case input passes, and the address must start with the exact hrp followed
        // by '1'.
        if (addr.length() > 90 || !addr.equals(addr.toLowerCase()) || !addr.startsWith(hrp + "1")) {
            return false;
        }
        String dataPart = addr.substring(hrp.length() + 1);
        // The data part needs the version group plus six checksum groups.
        if (dataPart.length() < 7) {
            return false;
        }
        // The hrp is expanded first: the high bits of each character, a 0, then the low 5 bits.
        // For "bc" that gives 3, 3, 0, 2, 3, and the data values follow.
        int[] values = new int[hrp.length() * 2 + 1 + dataPart.length()];
        int n = 0;
        for (char c : hrp.toCharArray()) {
            values[n++] = c >> 5;
        }
        values[n++] = 0;
        for (char c : hrp.toCharArray()) {
            values[n++] = c & 31;
        }
        int dataStart = n;
        for (char c : dataPart.toCharArray()) {
            int v = CHARSET.indexOf(c);
            if (v < 0) {
                return false;
            }
            values[n++] = v;
        }
        int witnessVersion = values[dataStart];
        // A group runs from 0 to 31, and only 0 to 16 are witness versions.
        if (witnessVersion > 16) {
            return false;
        }
        // Version 0 must end on the Bech32 constant, and versions 1-16 on the Bech32m constant.
        if (polymod(values) != (witnessVersion == 0 ? BECH32_CONST : BECH32M_CONST)) {
            return false;
        }
        // program: the 5-bit groups after the version, less the 6 checksum groups, as 8-bit bytes;
        // the left-over padding bits (at most 4) must be zero
        int bits = (dataPart.length() - 1 - 6) * 5;
        int programLength = bits / 8;
        // values[n - 7] is the last program group, just before the checksum. Five or more
        // left-over bits would be a whole unused group.
        if (bits % 8 >= 5 || (values[n - 7] & (1 << bits % 8) - 1) != 0 || programLength < 2 || programLength > 40) {
            return false;
        }
        // Version 0 allows only 20- or 32-byte programs.
        return witnessVersion != 0 || programLength == 20 || programLength == 32;
    }

    private static int polymod(int[] values) {
        int chk = 1;
        for (int v : values) {
            // The state is 30 bits wide. Its top 5 bits choose which generator words are folded
            // in.
            int top = chk >>> 25;
            chk = (chk & 0x1ffffff) << 5 ^ v;
            for (int i = 0; i < 5; i++) {
                if ((top >>> i & 1) != 0) {
                    chk ^= GENERATOR[i];
                }
            }
        }
        return chk;
    }
}
