/*
 * Stand-in: a small replacement for the TLSH library (package com.trendmicro.tlsh), which no
 * registry serves. Own code written from the published description of the locality-sensitive
 * hash: counts of hashed byte triplets from a 5-byte sliding window, coded by quartile into the
 * digest body, with a header of checksum, length and quartile ratios. Digests are not meant to be
 * interchangeable with the original library's.
 */
package com.trendmicro.tlsh;

import java.util.Arrays;

/**
 * Builds a Tlsh digest from data fed in one or more update calls.
 */
public class TlshCreator {

    static final int BUCKETS = 128;
    private static final int MIN_LENGTH = 50;
    private static final int WINDOW = 5;

    /** Pearson permutation of 0..255, built from a fixed seed. */
    private static final int[] PERMUTATION = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            PERMUTATION[i] = i;
        }
        // This is shuffled from a seed rather than taken from the library's fixed table, so the
        // buckets differ.
        long seed = 0x5DEECE66DL;
        for (int i = 255; i > 0; i--) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int j = (int) ((seed >>> 33) % (i + 1));
            int t = PERMUTATION[i];
            PERMUTATION[i] = PERMUTATION[j];
            PERMUTATION[j] = t;
        }
    }

    /** The triplets of window positions (0 = newest byte) that are counted, and their salts. */
    private static final int[][] TRIPLETS = {{0, 1, 2}, {0, 1, 3}, {0, 2, 3}, {0, 2, 4}, {0, 1, 4}, {0, 3, 4}};
    private static final int[] SALTS = {2, 3, 5, 7, 11, 13};

    private final long[] buckets = new long[BUCKETS];
    private final int[] window = new int[WINDOW];
    private long length;
    private int checksum;

    static int pearson(int salt, int a, int b, int c) {
        int h = PERMUTATION[salt];
        h = PERMUTATION[h ^ a];
        h = PERMUTATION[h ^ b];
        return PERMUTATION[h ^ c];
    }

    public void update(byte[] data) {
        for (byte d : data) {
            System.arraycopy(window, 0, window, 1, WINDOW - 1);
            window[0] = d & 0xff;
            length++;
            if (length >= WINDOW) {
                checksum = pearson(0, window[0], window[1], checksum);
                for (int t = 0; t < TRIPLETS.length; t++) {
                    int[] p = TRIPLETS[t];
                    buckets[pearson(SALTS[t], window[p[0]], window[p[1]], window[p[2]]) % BUCKETS]++;
                }
            }
        }
    }

    /**
     * Enough data, and enough variety in it, for a meaningful digest: at least 50 bytes and at
     * least half the buckets used.
     */
    public boolean isValid() {
        if (length < MIN_LENGTH) {
            return false;
        }
        long used = Arrays.stream(buckets).filter(b -> b > 0).count();
        return used >= BUCKETS / 2 && quartiles()[2] > 0;
    }

    /**
     * @throws IllegalStateException when isValid is false
     */
    public Tlsh getHash() {
        if (!isValid()) {
            throw new IllegalStateException("Not enough data for a digest");
        }
        long[] q = quartiles();
        int[] body = new int[BUCKETS];
        for (int i = 0; i < BUCKETS; i++) {
            long c = buckets[i];
            body[i] = c <= q[0] ? 0 : c <= q[1] ? 1 : c <= q[2] ? 2 : 3;
        }
        // This uses base 1.1 at every length, where the library uses bases 1.5, 1.3 and 1.1 by
        // length range; 50 bytes give 41.
        int lengthCode = (int) Math.min(255, Math.floor(Math.log(length) / Math.log(1.1)));
        int q1Ratio = (int) (q[0] * 100 / q[2] % 16);
        int q2Ratio = (int) (q[1] * 100 / q[2] % 16);
        return new Tlsh(checksum, lengthCode, q1Ratio, q2Ratio, body);
    }

    private long[] quartiles() {
        long[] sorted = buckets.clone();
        Arrays.sort(sorted);
        return new long[] {sorted[BUCKETS / 4 - 1], sorted[BUCKETS / 2 - 1], sorted[3 * BUCKETS / 4 - 1]};
    }
}
