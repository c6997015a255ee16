/*
 * Plain holder of facts about the machine and the agent, set and read through accessors with no
 * checks: architecture, processor count, operating system name and version, maximum agent memory
 * and total system memory in bytes, and agent version.
 */
package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Diagnostics of this machine and agent that do not change while it runs (sent with REGISTER).
 */
public class AgentDiagnosticsStaticData {

    private String arch;
    /**
     * The processor count is kept as text, not as a number, so a caller must parse it before doing
     * arithmetic.
     */
    private String numProcessors;
    private String osName;
    private String osVersion;
    /**
     * Both memory sizes are in bytes and default to zero when never set, which a reader can't tell
     * apart from a real zero.
     */
    private long agentMaxMemoryBytes;
    private long systemMemoryBytes;
    private String agentVersion;

    public AgentDiagnosticsStaticData() {
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getNumProcessors() {
        return numProcessors;
    }

    public void setNumProcessors(String numProcessors) {
        this.numProcessors = numProcessors;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public long getAgentMaxMemoryBytes() {
        return agentMaxMemoryBytes;
    }

    public void setAgentMaxMemoryBytes(long agentMaxMemoryBytes) {
        this.agentMaxMemoryBytes = agentMaxMemoryBytes;
    }

    public long getSystemMemoryBytes() {
        return systemMemoryBytes;
    }

    public void setSystemMemoryBytes(long systemMemoryBytes) {
        this.systemMemoryBytes = systemMemoryBytes;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }
}
