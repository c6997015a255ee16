/*
 * Plain holder of agent run-time measurements, filled through setters and read through getters:
 * load averages, agent uptime in milliseconds, and free memory in bytes for the agent and for the
 * whole system.
 */
package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Diagnostics sampled while the agent runs (AGENT_DIAGNOSTIC_DATA).
 */
public class AgentDiagnosticsLiveData {

    /**
     * The array's length and the meaning of each entry are left to whoever fills it. The array
     * stays null until set, while the long fields default to zero.
     */
    private double[] loadAverages;
    private long agentUptimeMs;
    private long agentFreeMemoryBytes;
    private long systemFreeMemoryBytes;

    public AgentDiagnosticsLiveData() {
    }

    public double[] getLoadAverages() {
        return loadAverages;
    }

    public void setLoadAverages(double[] loadAverages) {
        this.loadAverages = loadAverages;
    }

    public long getAgentUptimeMs() {
        return agentUptimeMs;
    }

    public void setAgentUptimeMs(long agentUptimeMs) {
        this.agentUptimeMs = agentUptimeMs;
    }

    public long getAgentFreeMemoryBytes() {
        return agentFreeMemoryBytes;
    }

    public void setAgentFreeMemoryBytes(long agentFreeMemoryBytes) {
        this.agentFreeMemoryBytes = agentFreeMemoryBytes;
    }

    public long getSystemFreeMemoryBytes() {
        return systemFreeMemoryBytes;
    }

    public void setSystemFreeMemoryBytes(long systemFreeMemoryBytes) {
        this.systemFreeMemoryBytes = systemFreeMemoryBytes;
    }
}
