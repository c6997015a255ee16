/*
 * Looks for a server on the local network by UDP broadcast and passes the replying address to the
 * listener. First, run sends the fixed request payload to the limited broadcast address without
 * waiting for a reply. Then, for each interface that is up and not loopback, it sends the payload
 * to each of that interface's broadcast addresses and waits up to one second for one answer. Only
 * an exact response text reports a server. Other replies and timeouts are logged and the scan
 * moves on, so one run can report several servers or the same one repeatedly. All sends share one
 * socket, closed when run ends.
 */
package unnamed;

import com.zenrelix.ascema.core.servicediscovery.IServerChangeListener;
import com.zenrelix.ascema.core.settings.SettingsFile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpServerDiscovery 
        implements Runnable {

    private static final Logger log
            = Logger.getLogger(UdpServerDiscovery.class.getName());

    private final int udpPort;
    private final IServerChangeListener listener;

    public UdpServerDiscovery(
            ServerDiscovery listener) {
        // The port is read once at construction, so a changed setting takes effect only in a new
        // instance.
        this.udpPort = SettingsFile.getInstance().getUDPPort();
        this.listener = listener;
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);

            // Encoded with the platform default charset, the same charset used to decode the reply
            // below.
            byte[] sendData = "ascemajmdns".getBytes();
            try {
                //Default broadcast address
                socket.send(
                        new DatagramPacket(
                                sendData,
                                sendData.length,
                                InetAddress.getByName("255.255.255.255"),
                                udpPort));
                log.log(Level.INFO, ">>> Request packet sent to: 255.255.255.255 (DEFAULT)");
            } catch (Exception e) {
                log.warning(e.getLocalizedMessage());
            }
            // Broadcast the message over all the network interfaces
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();

                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    for (InterfaceAddress interfaceAddress
                            : networkInterface.getInterfaceAddresses()) {
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        // Addresses with no broadcast address, such as IPv6 ones, are skipped
                        // without sending.
                        if (broadcast == null) {
                            continue;
                        }
                        try {
                            socket.send(
                                    new DatagramPacket(
                                            sendData,
                                            sendData.length,
                                            broadcast,
                                            udpPort));
                            log.log(Level.INFO,
                                    "Request packet sent to: {0}; Interface: {1}",
                                    new Object[]{broadcast.
                                        getHostAddress(),
                                        networkInterface.
                                        getDisplayName()});

                            // A fresh 15000-byte buffer for each attempt, so bytes from an earlier
                            // reply cannot mix into this one.
                            byte[] recvBuf = new byte[15000];
                            DatagramPacket receivePacket
                                    = new DatagramPacket(recvBuf,
                                            recvBuf.length);
                            // set timeout to 1000ms
                            // (or the stupid thing blocks forever)
                            socket.setSoTimeout(1 * 1000);
                            try {
                                // Any datagram reaching the socket counts, so a late answer to the
                                // default broadcast or to an earlier interface can be read here.
                                socket.receive(receivePacket);
                                // The whole buffer is decoded, and trim then removes the trailing
                                // zero bytes. A 19-byte reply leaves 14981 zeros, all of them
                                // dropped because trim strips characters at or below space.
                                String message = new String(receivePacket.
                                        getData()).trim();
                                // The server address is taken from the packet's sender, not from
                                // the message text.
                                String serverAddress = receivePacket
                                        .getAddress().getHostAddress();
                                if (message.equals("ascemajmdnsRESPONSE")) {
                                    log.log(Level.INFO,
                                            "Server found by udp broadcast {0}",
                                            serverAddress);
                                    listener.onServerFound(serverAddress);
                                } else {
                                    log.log(Level.
                                            INFO,
                                            "recieved other udp response {0}",
                                            message);
                                }

                            } catch (SocketTimeoutException ex) {
                                log.info("Timeout in udp");
                            }

                        } catch (Exception e) {
                            // Any other failure for this address, the send included, is logged,
                            // and the loop moves on to the next broadcast address.
                            log.
                                    warning(e.getLocalizedMessage());
                        }

                    }
                }
            }
        } catch (IOException e) {
            // Failing to open the socket or list the interfaces ends the scan, and the done
            // message below is still logged.
            log.
                    log(Level.WARNING,
                            null, e);
        }
        log.info(
                "done udp");
    }
}
