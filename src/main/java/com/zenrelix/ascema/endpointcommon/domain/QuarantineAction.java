/*
 * The three operations a quarantine command can request for a file.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum QuarantineAction
{
    QUARANTINE,
    UNQUARANTINE,
    DELETE
}
