package com.zenrelix.ascema.core.settings;

/**
 * The agent's version, from the Implementation-Version of the jar's manifest.
 */
public class Version {

    private static final String UNKNOWN = "development";

    public static String getVersion() {
        String v = Version.class.getPackage().getImplementationVersion();
        // Running from classes without a manifest version gives null, reported as "development".
        return v == null || v.isEmpty() ? UNKNOWN : v;
    }
}
