/*
 * Kinds of grant; their declaration order sets the order that FilePermission's compareTo uses.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum FilePermissionType {
    PUBLIC, DOMAIN, COMPANY_WIDE, DEPT, USER, UNKNOWN;
}
