/*
 * Five job priority levels declared from LOWEST up to HIGHEST; ordinal order follows.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum JobPriority 
{
    LOWEST, 
    LOW,
    MEDIUM,
    HIGH,
    HIGHEST
}
