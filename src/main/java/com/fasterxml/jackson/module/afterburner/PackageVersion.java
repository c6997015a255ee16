/*
 * Reports this module's build version as a constant parsed once from a fixed version string, group
 * id and artifact id.
 */
package com.fasterxml.jackson.module.afterburner;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion(
        "2.19.2", "com.fasterxml.jackson.module", "jackson-module-afterburner");

    @Override
    public Version version() {
        return VERSION;
    }
}
