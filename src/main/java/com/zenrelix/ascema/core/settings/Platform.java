package com.zenrelix.ascema.core.settings;

import java.util.Locale;

/**
 * The operating system family the agent runs on, from the os.name system property.
 */
public enum Platform {
    WINDOWS,
    OSX,
    LINUX,
    OTHER;

    public static Platform getPlatform() {
        // A missing os.name becomes an empty string and so gives OTHER.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            return WINDOWS;
        }
        // Accepts both "mac" and "darwin" names for OSX.
        if (os.startsWith("mac") || os.startsWith("darwin")) {
            return OSX;
        }
        if (os.startsWith("linux")) {
            return LINUX;
        }
        return OTHER;
    }

    /**
     * One line for the start-up log: the platform and what it was read from.
     */
    public static String getDiagnostic() {
        // Reads the raw properties again, so an unset one shows as "null" here.
        return "Platform " + getPlatform() + " (os.name=" + System.getProperty("os.name")
                + ", os.version=" + System.getProperty("os.version")
                + ", os.arch=" + System.getProperty("os.arch") + ")";
    }
}
