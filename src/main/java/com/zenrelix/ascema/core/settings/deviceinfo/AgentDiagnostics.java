/*
 * Gathers resource figures about the agent's JVM and the host, using OSHI for hardware data and
 * java.lang.Runtime for heap data. A static initializer enables Windows load averages, builds the
 * shared SystemInfo, and takes a first load reading. getAgentDiagnosticsLiveData combines load
 * averages, JVM uptime, heap headroom and OS available memory, while printDiagnostics writes the
 * memory figures to the log.
 */
package com.zenrelix.ascema.core.settings.deviceinfo;

import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.util.UnitFormatter;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oshi.SystemInfo;
import oshi.util.GlobalConfig;

public class AgentDiagnostics {

    private static final Logger LOG = Logger.getLogger(AgentDiagnostics.class.getName());

    private static final Runtime runtime = Runtime.getRuntime();
    private static final SystemInfo systemInfo;

    static {
        // OSHI computes load averages on Windows only when this flag is on, so it is set before
        // SystemInfo is built.
        GlobalConfig.set("oshi.os.windows.loadaverage", true);
        systemInfo = new SystemInfo();
        // make a throwaway reading on startup.
        getSystemLoad();
    }

    public static AgentDiagnosticsLiveData getAgentDiagnosticsLiveData() {
        AgentDiagnosticsLiveData ret = new AgentDiagnosticsLiveData();

        ret.setLoadAverages(getSystemLoad());
        RuntimeMXBean rtBean = ManagementFactory.getRuntimeMXBean();
        if (rtBean != null) {
            ret.setAgentUptimeMs(rtBean.getUptime());
        }
        ret.setAgentFreeMemoryBytes(getLikelyFreeMemoryBytes());
        ret.setSystemFreeMemoryBytes(getSystemAvailableMemoryBytes());
        return ret;
    }

    /**
     * Asks for three values: the 1, 5 and 15 minute averages. OSHI reports an entry it cannot
     * supply as a negative number.
     */
    private static double[] getSystemLoad() {
        return systemInfo.getHardware().getProcessor().getSystemLoadAverage(3);
    }

    /**
     * Heap still obtainable: max heap minus the heap in use. For example, max 4096 MiB, total 1024
     * MiB and free 256 MiB gives 768 MiB in use and 3328 MiB returned.
     */
    private static long getLikelyFreeMemoryBytes() {
        long allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - allocatedMemory;
    }

    public static long getMaxPhysicalMemoryBytes() {
        return systemInfo.getHardware().getMemory().getTotal();
    }

    private static long getSystemAvailableMemoryBytes() {
        return systemInfo.getHardware().getMemory().getAvailable();
    }

    /**
     * Returns the JVM maximum heap (the -Xmx value), the same figure that printDiagnostics logs as
     * max agent memory.
     */
    public static long getAllocatedMemoryBytes() {
        return Runtime.getRuntime().maxMemory();
    }

    public static void printDiagnostics() {
        LOG.log(Level.INFO, "Machine memory {0}", UnitFormatter.toHumanReadableBinaryPrefixes(getMaxPhysicalMemoryBytes()));
        LOG.log(Level.INFO, "Approximate agent free memory {0}", UnitFormatter.toHumanReadableBinaryPrefixes(getLikelyFreeMemoryBytes()));
        LOG.log(Level.INFO, "Max agent memory {0}", UnitFormatter.toHumanReadableBinaryPrefixes(getAllocatedMemoryBytes()));
        LOG.info("To change the memory allocated to the agent edit -Xmx in the datadiscoveryagent.cfg file");
    }

}
