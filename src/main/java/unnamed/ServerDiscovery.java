/*
 * Finds servers two ways: a JmDNS listener for "_http._tcp.local." services on the local host
 * address, and a UdpServerDiscovery task that runs on a single-thread executor only when restart
 * submits it. Every address they report is passed to the ServerConnectionManager through the
 * synchronized reportServer. A NO_CONNECTION state event from the event bus triggers restart.
 * pause drops the executor and mDNS until the next restart, and after shutdown sets stopped,
 * restart and startDiscovery do nothing.
 */
package unnamed;

import com.zenrelix.ascema.core.events.ConnectionStateChangeEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.servicediscovery.IServerChangeListener;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;

public class ServerDiscovery implements IServerChangeListener {

    static final Logger log = Logger.getLogger(ServerDiscovery.class.getName());
    /**
     * Not final, because pause replaces it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private JmDNS jmdns = null;
    private UdpServerDiscovery discoveryTask = null;
    private final IServerChangeListener serverConnection;
    private final String serviceType = "_http._tcp.local.";
    private MdnsServiceListener serviceListener = null;
    private boolean stopped = false;

    public ServerDiscovery(ServerConnectionManager scm) {
        serverConnection = scm;
        startDiscovery();

        discoveryTask = new UdpServerDiscovery(this);
        EventBus.eventBus.register(this);

    }

    /**
     * Synchronized so reports from the mDNS and UDP threads reach onServerFound one at a time.
     */
    synchronized void reportServer(String ip) {
        serverConnection.onServerFound(ip);
    }

    @Override
    public void onServerFound(String ip) {
        log.log(Level.INFO, "server found by udp {0}", ip);
        reportServer(ip);
    }

    /**
     * Called by the Guava event bus because the constructor registers this object.
     */
    @Subscribe
    public void updateState(ConnectionStateChangeEvent evt) {

        if (evt.getState().isNoConnection()) {
            // if we failed to connect, reset and try a discovery refresh
            log.info("Reset discovery on no connection");
            restart();
        }
    }

    /**
     * Does nothing here.
     *
     * @param ip the server address
     */
    @Override
    public void changeServerManually(String ip) {
    }

    private void startDiscovery() {
        if (!stopped) {
            try {
                InetAddress inetAddress = InetAddress.getLocalHost();
                jmdns = JmDNS.create(inetAddress);
                serviceListener = new MdnsServiceListener(this);
                // On a failure below, jmdns is left null, so stopDiscovery later does nothing.
                if (jmdns != null) {
                    jmdns.addServiceListener(serviceType, serviceListener);
                }
                return;
            } catch (UnknownHostException ex) {
                Logger.getLogger(ServerDiscovery.class.getName()).log(Level.WARNING, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ServerDiscovery.class.getName()).log(Level.WARNING, null, ex);
            }
            jmdns = null;
        }
    }

    private void stopDiscovery() {
        if (jmdns != null) {
            if (serviceListener != null) {
                // The listener is removed before the JmDNS instance is closed.
                jmdns.removeServiceListener(serviceType, serviceListener);
            }
            try {
                jmdns.close();
            } catch (IOException ex) {
                Logger.getLogger(ServerDiscovery.class.getName()).log(Level.WARNING, null, ex);
            }
            serviceListener = null;
            jmdns = null;
        }
    }

    public final synchronized void restart() {
        // recreate the mdns listener and run the udp discovery again
        if (!stopped) {
            // Stopping before starting keeps one JmDNS instance alive at a time.
            stopDiscovery();
            startDiscovery();
            if (discoveryTask != null) {
                executor.submit(discoveryTask);
            }
        }
    }

    /**
     * Stops looking once a server is connected; a restart, when the connection is lost, looks again.
     */
    public final synchronized void pause() {
        // After shutdownNow the executor cannot take tasks, so a fresh one lets a later restart
        // submit the UDP task again.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
        stopDiscovery();
    }

    public final synchronized void shutdown() {
        // Set first, and never cleared, so any later restart or startDiscovery call does nothing.
        stopped = true;
        executor.shutdownNow();
        stopDiscovery();
    }
}
