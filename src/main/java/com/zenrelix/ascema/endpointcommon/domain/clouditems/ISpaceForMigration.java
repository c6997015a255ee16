/*
 * Read-only view of a space, implemented by AtlassianSpace.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

public interface ISpaceForMigration {
    public String getId();
    public String getKey();
    public String getName();
    public String getType();
    public String getHostname();
}
