package com.zenrelix.ascema.endpointcommon.util;

/**
 * Formats byte counts for the log.
 */
public class UnitFormatter {

    private static final String[] PREFIXES = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    private UnitFormatter() {
    }

    /**
     * E.g. 1536 gives "1.5 KiB"; values below 1024 are given in bytes.
     */
    public static String toHumanReadableBinaryPrefixes(long bytes) {
        // Negative counts also land here and print as plain bytes.
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < PREFIXES.length - 1) {
            value /= 1024;
            unit++;
        }
        // %.1f uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %s", value, PREFIXES[unit]);
    }
}
