/*
 * Enumerates the areas of cloud platforms a result can come from, with NONE for results outside
 * any cloud area, and groups the constants by vendor. Each vendor has a predicate and a getAllFor
 * method that list the same constants, so code can either test one value or iterate over a whole
 * vendor group. getDisplayName turns a constant into its label for display.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum CloudPlatformAreaType {

    /**
     * NONE stands for no cloud area: isEndpointOrFileserver is true only for it, and
     * getDisplayName maps it to an empty string.
     */
    NONE,
    O365_ONE_DRIVE,
    O365_ONE_NOTE,
    O365_CHAT,    
    O365_MAIL,
    O365_SHAREPOINT,
    O365_CALENDAR,
    O365_TEAM,
    ALFRESCO,
    ATLASSIAN_CONFLUENCE,
    ATLASSIAN_JIRA,
    ATLASSIAN_BITBUCKET,
    GOOGLE_MAIL,
    GOOGLE_DRIVE,
    GOOGLE_CALENDAR;

    /**
     * Compares by calling equals on the argument, so a null argument throws NullPointerException;
     * the same holds for every other is method here.
     */
    public static boolean isAtlassian(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(ATLASSIAN_BITBUCKET)
                || cloudAreaType.equals(ATLASSIAN_CONFLUENCE)
                || cloudAreaType.equals(ATLASSIAN_JIRA);
    }

    /**
     * Builds a new array on each call, so a caller may change it without affecting others; its
     * members are exactly those isAtlassian accepts, and the same pairing holds for each getAllFor
     * method.
     */
    public static CloudPlatformAreaType[] getAllForAtlassian() {
        return new CloudPlatformAreaType[]{ATLASSIAN_BITBUCKET, ATLASSIAN_CONFLUENCE, ATLASSIAN_JIRA};
    }

    public static boolean isGoogle(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(GOOGLE_CALENDAR)
                || cloudAreaType.equals(GOOGLE_DRIVE)
                || cloudAreaType.equals(GOOGLE_MAIL);
    }

    public static CloudPlatformAreaType[] getAllForGoogle() {
        return new CloudPlatformAreaType[]{GOOGLE_CALENDAR, GOOGLE_DRIVE, GOOGLE_MAIL};
    }

    public static boolean isAlfresco(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(ALFRESCO);
    }

    public static CloudPlatformAreaType[] getAllForAlfresco() {
        return new CloudPlatformAreaType[]{ALFRESCO};
    }

    public static boolean isEndpointOrFileserver(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(NONE);
    }

    /**
     * Covers all seven O365 constants; getAllForO365 returns the same seven in this order.
     */
    public static boolean isO365(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(O365_CALENDAR)
                || cloudAreaType.equals(O365_CHAT)
                || cloudAreaType.equals(O365_MAIL)
                || cloudAreaType.equals(O365_TEAM)
                || cloudAreaType.equals(O365_ONE_DRIVE)
                || cloudAreaType.equals(O365_ONE_NOTE)
                || cloudAreaType.equals(O365_SHAREPOINT);
    }

    public static CloudPlatformAreaType[] getAllForO365() {
        return new CloudPlatformAreaType[]{O365_CALENDAR,
            O365_CHAT,
            O365_MAIL,
            O365_TEAM, 
            O365_ONE_DRIVE,
            O365_ONE_NOTE,
            O365_SHAREPOINT};
    }

    /**
     * Switching on a null argument throws NullPointerException. Every O365 constant gets an M365
     * label, and the default branch returns an empty string, which no current constant reaches
     * because each has its own case.
     */
    public static String getDisplayName(CloudPlatformAreaType cloudAreaType) {

        switch (cloudAreaType) {
            case NONE:
                return ""; 
            case O365_ONE_DRIVE:
                return "M365 OneDrive";
            case O365_ONE_NOTE:
                return "M365 OneNote"; 
            case O365_CHAT:
                return "M365 Chat";
            case O365_MAIL:
                return "M365 Outlook";
            case O365_SHAREPOINT:
                return"M365 Sharepoint";
            case O365_CALENDAR:
                return "M365 Calendar";
            case O365_TEAM:
                return "M365 Teams Chat"; 
            case ALFRESCO:
                return"Alfresco"; 
            case ATLASSIAN_CONFLUENCE:
                return "Atlassian Confluence";
            case ATLASSIAN_JIRA:
                return "Atlassian Jira"; 
            case ATLASSIAN_BITBUCKET:
                return"Atlassian Bitbucket";
            case GOOGLE_MAIL:
                return "GMail";
            case GOOGLE_DRIVE:
               return "GDrive"; 
            case GOOGLE_CALENDAR:
                return "Google Calendar";
            default:
                return "";
        }

 
    }
}
