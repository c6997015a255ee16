/*
 * Finds the host name and an IPv4 address for the local machine. The name first comes from running
 * the `hostname` command. If that throws an IOException, it falls back to an environment variable
 * and then to InetAddress.getLocalHost. The address is the first IPv4 address on the first active,
 * non-loopback, non-virtual, non-point-to-point interface that has one. Neither value is returned
 * as null; a lookup that finds nothing yields an empty string.
 */
package com.zenrelix.ascema.core.settings.deviceinfo;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostNameAndIpHelper {
    private final static Logger LOG = Logger.getLogger(HostNameAndIpHelper.class.getName());

    /**
     * Either field may be an empty string, but neither is null on any path in this class.
     */
    public static record HostNameAndIp(String hostname, String ip) {

    }

    /**
     * Only an IOException from the command triggers the environment fallback. Empty command output
     * is returned as an empty host name.
     */
    static HostNameAndIp getHostNameAndIp() {
        String ip = getIpFromNetwork();
        String hostname;
        try {
            hostname = getHostNameFromCommand();
        } catch (IOException ex) {
            Logger.getLogger(HostNameAndIpHelper.class.getName()).log(Level.WARNING, "failed to get hostname {0}", ex.getMessage());
            hostname = getHostnameFromEnv();
        }
        return new HostNameAndIp(hostname, ip);
    }

    /**
     * The result depends on the order the OS lists interfaces, so on a multi-homed host the first
     * qualifying interface wins.
     */
    private static String getIpFromNetwork() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // filters out loopback, inactive, virtual and point-to-point interfaces
                if (iface.isLoopback() || !iface.isUp() || iface.isVirtual() || iface.isPointToPoint()) {
                    LOG.log(Level.INFO, "ignore network interface {0}", iface.getDisplayName());
                    continue;
                }

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // An exact class match, so IPv6 addresses are skipped.
                    if (Inet4Address.class == addr.getClass()) {
                        LOG.log(Level.INFO, "use network interface {0} addr: {1}",
                                new Object[]{iface.getDisplayName(), addr.getHostAddress()});
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            LOG.warning(e.getLocalizedMessage());
        }
        // Returned when no interface qualifies, or when listing the interfaces fails.
        return "";
    }

    /**
     * Uses COMPUTERNAME on Windows and HOSTNAME elsewhere. A missing or blank value falls back to
     * getLocalHost, which may trigger a name lookup. It returns an empty string if that lookup
     * fails.
     */
    private static String getHostnameFromEnv() {
        try {
            String fromEnv;
            if (Platform.getPlatform().equals(Platform.WINDOWS)) {
                fromEnv = System.getenv("COMPUTERNAME");
            } else {
                fromEnv = System.getenv("HOSTNAME");
            }
            if (fromEnv == null || fromEnv.isBlank()) {
                LOG.info("hostname not set in env ");
                InetAddress addr = InetAddress.getLocalHost();
                fromEnv = addr.getHostName();
                LOG.log(Level.INFO, "hostname from localhost interface {0}", fromEnv);
            }
            return fromEnv == null ? "" : fromEnv;
        } catch (UnknownHostException ex) {
            Logger.getLogger(HostNameAndIpHelper.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    /**
     * Runs `hostname` as found on the PATH, and throws an IOException if it cannot start. Output
     * lines are joined with single spaces and trimmed, so "a\nb\n" becomes "a b".
     */
    private static String getHostNameFromCommand() throws IOException {
        Process process = new ProcessBuilder("hostname").start();
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append(" ");
        }
        return sb.toString().trim();
    }

}
