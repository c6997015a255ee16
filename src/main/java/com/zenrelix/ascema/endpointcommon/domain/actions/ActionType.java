/*
 * Kinds of action, each constant named with a platform prefix. appliesTo decides whether a type
 * belongs to an area purely by that prefix of the constant's name, and the NamedArea overload
 * first maps the area to its CloudPlatformAreaType. A new constant is only found for an area if
 * its name carries the matching prefix. In JSON each constant is its ordinal.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions;

import com.fasterxml.jackson.annotation.JsonValue;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

public enum ActionType {

    ALFRESCO_TAG,
    ALFRESCO_ASPECT,
    ALFRESCO_MOVE,
    ALFRESCO_COPY,
    CONFLUENCE_LABEL,
    CONFLUENCE_COMMENT,
    CONFLUENCE_MOVE,
    CONFLUENCE_COPY,
    CONFLUENCE_RESTRICT_TO_OWNER,
    CONFLUENCE_RESTRICT_TO_USER,
    CONFLUENCE_RESTRICT_TO_GROUP,
    JIRA_LABEL,
    JIRA_RESTRICT_TO_SEC_LEVEL,
    GOOGLE_DRIVE_REMOVE_ANYONE,
    GOOGLE_DRIVE_REMOVE_DOMAIN,
    GOOGLE_DRIVE_RESTRICT_TO_OWNER,
    GOOGLE_DRIVE_LABEL,
    GOOGLE_MAIL_LABEL,
    O365_DRIVE_OWNER,
    O365_SHAREPOINT_OWNER,
    O365_DRIVE_DOMAIN,
    O365_SHAREPOINT_DOMAIN,
    O365_OUTLOOK_CATEGORY,
    O365_CALENDAR_CATEGORY
    ;

    public static boolean appliesTo(final ActionType type, final NamedArea area) {
        return appliesTo(type, area.getCloudAreaType());
    }

    /**
     * Example: O365_ONE_DRIVE matches O365_DRIVE_OWNER and O365_DRIVE_DOMAIN but not
     * O365_SHAREPOINT_OWNER, and O365_MAIL matches only O365_OUTLOOK_CATEGORY. A null area throws
     * from the switch. A null type throws only in cases that call toString, so NONE with a null
     * type gives false.
     */
    public static boolean appliesTo(final ActionType type, final CloudPlatformAreaType area) {
        final boolean applies;
        // NONE and any area not listed give false.
        switch (area) {
            case NONE:
                applies = false;
                break;
            case ALFRESCO:
                applies = type.toString().startsWith("ALFRESCO_");
                break;
            case ATLASSIAN_CONFLUENCE:
                applies = type.toString().startsWith("CONFLUENCE_");
                break;
            case ATLASSIAN_JIRA:
                applies = type.toString().startsWith("JIRA_");
                break;
            case GOOGLE_DRIVE:
                applies = type.toString().startsWith("GOOGLE_DRIVE_");
                break;
            case GOOGLE_MAIL:
                applies = type.toString().startsWith("GOOGLE_MAIL_");
                break;
            case O365_SHAREPOINT:
                applies = type.toString().startsWith("O365_SHAREPOINT_");
                break;
            case O365_ONE_DRIVE:
                applies = type.toString().startsWith("O365_DRIVE_");
                break;
            case O365_MAIL:
                applies = type.toString().startsWith("O365_OUTLOOK_");
                break;
            case O365_CALENDAR:
                applies = type.toString().startsWith("O365_CALENDAR_");
                break;
            default:
                applies = false;
                break;
        }
        return applies;

    }

    /**
     * Serializes as the constant's position, so inserting a constant shifts the numbers of every
     * later one.
     */
    @JsonValue
    public int toValue() {
        return ordinal();
    }
}
