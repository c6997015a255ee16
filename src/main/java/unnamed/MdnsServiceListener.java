/*
 * Listens for multicast DNS service events and passes server addresses to the ServerDiscovery it
 * was given. Only services whose names start with "ascemajmdns" are handled: removing one triggers
 * a report, and resolving one reports its first IPv4 address. Added events are ignored.
 */
package unnamed;

import java.net.Inet4Address;
import java.util.logging.Level;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

final class MdnsServiceListener implements ServiceListener {

    private ServerDiscovery discovery;

    MdnsServiceListener(ServerDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public final void serviceAdded(ServiceEvent ev) {
    }

    @Override
    public final void serviceRemoved(ServiceEvent ev) {
        // look for another server if one goes down
        if (ev.getName().startsWith("ascemajmdns")) {
            discovery.reportServer("");
        }
    }

    @Override
    public final void serviceResolved(ServiceEvent ev) {
        if (ev.getName().startsWith("ascemajmdns")) {
            Inet4Address addrs[] = ev.getInfo().getInet4Addresses();
            // A resolved service may list no IPv4 address, in which case nothing is reported.
            if (addrs.length > 0) {
                String ip = addrs[0].getHostAddress();
                ServerDiscovery.log.log(Level.INFO, "server found by multicast dns {0}", ip);
                discovery.reportServer(ip);
            }
        }

    }

}
