/*
 * Builds the device description and DeviceDetails that identify this agent's host. It combines
 * system properties, values from SettingsFile, loaded database driver names, cloud credentials,
 * the version, and static JVM and OS data. The host name and IP come from HostNameAndIpHelper
 * through a single-entry cache, so the command and the network scan run at most once every ten
 * minutes unless loading fails.
 */
package com.zenrelix.ascema.core.settings.deviceinfo;

import com.zenrelix.ascema.core.dbdrivers.DriverLoader;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.Version;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsStaticData;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceInfo {

    private final static Logger LOG = Logger.getLogger(DeviceInfo.class.getName());

    /**
     * The loader ignores its key, so one constant key is enough, and a maximum size of 1 keeps a
     * single entry.
     */
    private static final LoadingCache<String, HostNameAndIpHelper.HostNameAndIp> cache;

    static {
        // Entries expire ten minutes after loading, so a change of host name or IP shows up within
        // that time.
        cache = CacheBuilder.newBuilder()
                .maximumSize(1) // single host.
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build(new CacheLoader<String, HostNameAndIpHelper.HostNameAndIp>() {
                    @Override
                    public HostNameAndIpHelper.HostNameAndIp load(String key) throws Exception {
                        return getHostAndIp();
                    }
                });
    }

    public static String getDeviceDescription() {
        String osname = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String hostname;

        HostNameAndIpHelper.HostNameAndIp hip;

        try {
            // The key value is not used by the loader. Both methods pass the same literal, so they
            // share one cached entry.
            hip = cache.get("bob");
        } catch (ExecutionException ex) {
            Logger.getLogger(DeviceInfo.class.getName()).log(Level.SEVERE, null, ex);
            // If the loader fails, a direct lookup is made without caching the result.
            hip = getHostAndIp();
        }
        hostname = hip.hostname();

        // The result looks like "host1  (Linux. V5.15.0)", with two spaces before the parenthesis.
        return hostname + "  (" + osname + ". V" + osVersion + ")";
    }

    public static DeviceDetails getDeviceDetails() {
        SettingsFile settings = SettingsFile.getInstance();
        String osname = System.getProperty("os.name");
        String osarch = System.getProperty("os.arch");
        String osVersion = System.getProperty("os.version");
        String username = System.getProperty("user.name");
        String hostname;
        String ip;

        HostNameAndIpHelper.HostNameAndIp hip;

        try {
            hip = cache.get("bob");
        } catch (ExecutionException ex) {
            Logger.getLogger(DeviceInfo.class.getName()).log(Level.SEVERE, null, ex);
            hip = getHostAndIp();
        }
        hostname = hip.hostname();
        ip = hip.ip();

        DeviceDetails details = new DeviceDetails();

        details.setHostname(hostname);
        details.setDeviceDescription(hostname + "  (" + osname + ". V" + osVersion + ")");
        details.setDeviceId(settings.getUUID());
        details.setDeviceUserName(username);
        details.setIpaddress(ip);
        // The driver names are stored as a JSON string.
        details.setDbdrivers(DriverLoader.getInstance().getLoadedDriverNames().toJSON());

        Optional<CloudCredentials> opt = settings.getCloudCredentials();
        if (opt.isPresent()) {
            // The credentials are stored as JSON when present, and as an empty string otherwise,
            // never null.
            details.setCloudCredentails(opt.get().toJSON());
        } else {
            details.setCloudCredentails("");
        }
        DeviceType deviceType = settings.getDeviceType();

        details.setDeviceType(deviceType);
        details.setFollowNetworkShares(settings.getFollowNetworkShares());
        details.setOs(osname);
        details.setArch(osarch);
        details.setVersion(Version.getVersion());
        details.setStaticData(getAgentDiagnosticsStatic());

        return details;
    }

    private static HostNameAndIpHelper.HostNameAndIp getHostAndIp() {
        return HostNameAndIpHelper.getHostNameAndIp();
    }

    /**
     * If the MXBean is null, the arch, processor count and OS fields stay unset. The processor
     * count is stored as a string.
     */
    public static AgentDiagnosticsStaticData getAgentDiagnosticsStatic() {
        AgentDiagnosticsStaticData ret = new AgentDiagnosticsStaticData();

        OperatingSystemMXBean osbean = ManagementFactory.getOperatingSystemMXBean();
        if (osbean != null) {
            ret.setArch(osbean.getArch());
            ret.setNumProcessors(Integer.toString(osbean.getAvailableProcessors()));
            ret.setOsName(osbean.getName());
            ret.setOsVersion(osbean.getVersion());
        }

        ret.setAgentMaxMemoryBytes(AgentDiagnostics.getAllocatedMemoryBytes());
        ret.setSystemMemoryBytes(AgentDiagnostics.getMaxPhysicalMemoryBytes());
        ret.setAgentVersion(Version.getVersion());

        return ret;

    }

}
