/*
 * Stand-in: a small replacement for the TLSH library (package com.trendmicro.tlsh), which no
 * registry serves. Own code written from the published description of the hash; see TlshCreator.
 */
package com.trendmicro.tlsh;

import java.util.HexFormat;

/**
 * A digest: a header of checksum, length code and two quartile ratios, and a body of one 2-bit
 * quartile code per bucket. Its text form is "T1" and 70 hex digits.
 */
public class Tlsh {

    private static final String VERSION = "T1";
    private static final int HEX_LENGTH = 2 * (3 + TlshCreator.BUCKETS / 4);

    private final int checksum;
    private final int lengthCode;
    private final int q1Ratio;
    private final int q2Ratio;
    private final int[] body;

    Tlsh(int checksum, int lengthCode, int q1Ratio, int q2Ratio, int[] body) {
        this.checksum = checksum;
        this.lengthCode = lengthCode;
        this.q1Ratio = q1Ratio;
        this.q2Ratio = q2Ratio;
        this.body = body;
    }

    public String getEncoded() {
        byte[] bytes = new byte[3 + body.length / 4];
        // The header nibbles are not swapped and the body bytes keep bucket order, unlike the
        // library's encoding, so the library's strings decode to other values here.
        bytes[0] = (byte) checksum;
        bytes[1] = (byte) lengthCode;
        bytes[2] = (byte) (q1Ratio << 4 | q2Ratio);
        for (int i = 0; i < body.length; i++) {
            bytes[3 + i / 4] |= (byte) (body[i] << 2 * (i % 4));
        }
        return VERSION + HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * @param hash a digest from getEncoded, with or without its "T1"
     * @throws IllegalArgumentException when the text is not such a digest
     */
    public static Tlsh fromTlshStr(String hash) {
        String hex = hash.startsWith(VERSION) ? hash.substring(VERSION.length()) : hash;
        if (hex.length() != HEX_LENGTH) {
            throw new IllegalArgumentException("Not a digest: " + hash);
        }
        byte[] bytes = HexFormat.of().parseHex(hex);
        int[] body = new int[TlshCreator.BUCKETS];
        for (int i = 0; i < body.length; i++) {
            body[i] = bytes[3 + i / 4] >> 2 * (i % 4) & 3;
        }
        return new Tlsh(bytes[0] & 0xff, bytes[1] & 0xff, (bytes[2] >> 4) & 0xf, bytes[2] & 0xf, body);
    }

    /**
     * Distance between two digests: 0 for the same data, larger the less alike the data are.
     *
     * @param lengthDiff whether a difference in data length counts
     */
    public int totalDiff(Tlsh other, boolean lengthDiff) {
        int diff = 0;
        if (lengthDiff) {
            int d = circularDiff(lengthCode, other.lengthCode, 256);
            diff += d <= 1 ? d : d * 12;
        }
        int d1 = circularDiff(q1Ratio, other.q1Ratio, 16);
        diff += d1 <= 1 ? d1 : (d1 - 1) * 12;
        int d2 = circularDiff(q2Ratio, other.q2Ratio, 16);
        diff += d2 <= 1 ? d2 : (d2 - 1) * 12;
        if (checksum != other.checksum) {
            diff++;
        }
        for (int i = 0; i < body.length; i++) {
            int d = Math.abs(body[i] - other.body[i]);
            diff += d == 3 ? 6 : d;
        }
        return diff;
    }

    private static int circularDiff(int a, int b, int range) {
        int d = Math.abs(a - b);
        return Math.min(d, range - d);
    }
}
