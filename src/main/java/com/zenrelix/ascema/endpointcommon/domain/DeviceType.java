/*
 * Names the device kinds, each with a display name that toString returns and fromString parses
 * back, and splits the kinds into cloud and non-cloud groups.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.util.Arrays;
import java.util.List;

public enum DeviceType {
    ENDPOINT("Endpoint"), FILESERVER("FileServer"), ALFRESCO("Alfresco"), O365("Office365"), ATLASSIAN("Atlassian"), GOOGLE("Google");

    private final String displayName;

    DeviceType(String name) {
        this.displayName = name;
    }

    /**
     * Matches display names exactly and case-sensitively, so fromString(t.toString()) returns t.
     * Any other text throws RuntimeException, and null throws NullPointerException.
     */
    public static DeviceType fromString(String str) {
        switch (str) {
            case "Endpoint":
                return ENDPOINT;
            case "FileServer":
                return FILESERVER;
            case "Alfresco":
                return ALFRESCO;
            case "Office365":
                return O365;
            case "Atlassian":
                return ATLASSIAN;
            case "Google":
                return GOOGLE;
            default:
                throw new RuntimeException("Unknown JobState " + str);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Every type except FILESERVER and ENDPOINT counts as cloud, which matches the four types
     * getAllCloudTypes lists.
     */
    public boolean isCloud() {
        return !this.equals(FILESERVER) && !this.equals(ENDPOINT);
    }

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException; this applies to the two lists below as well.
     */
    public static List<DeviceType> getAllTypes() {
        return Arrays.asList(DeviceType.values());
    }

    public static List<DeviceType> getAllCloudTypes() {
        return Arrays.asList(new DeviceType[]{ALFRESCO, ATLASSIAN, GOOGLE, O365});
    }

    public static List<DeviceType> getEndpointAndFileserverTypes() {
        return Arrays.asList(new DeviceType[]{ENDPOINT, FILESERVER});
    }
}
