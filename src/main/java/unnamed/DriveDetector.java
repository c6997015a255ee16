package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.samuelcampos.usbdrivedetector.events.IUSBDriveListener;
import net.samuelcampos.usbdrivedetector.events.USBStorageEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists the removable drives and reports drives being connected or removed, through the
 * usbdrivedetector library, which polls the operating system for USB storage devices.
 */
public class DriveDetector implements IUSBDriveListener {

    private static final Logger LOG = LogManager.getLogger();
    /**
     * One manager is shared by every detector and by listDrives.
     */
    private static final USBDeviceDetectorManager manager = new USBDeviceDetectorManager();

    /**
     * Copy-on-write, so a listener added while an event is delivered does not disturb the loop.
     */
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The first listener starts the polling for connected and removed drives.
     */
    public void addListener(DeviceEventListener listener) {
        listeners.add(listener);
        manager.addDriveListener(this);
    }

    /**
     * The removable drives connected now.
     */
    public static List<ExternalDrive> listDrives() {
        // Stream.toList gives an unmodifiable list. It is empty when no removable drive is
        // connected.
        return manager.getRemovableDevices().stream().map(DriveDetector::toDrive).toList();
    }

    @Override
    public void usbDriveEvent(USBStorageEvent event) {
        LOG.info("Drive event {}", event);
        // One DeviceEvent object is handed to all listeners.
        DeviceEvent deviceEvent = new DeviceEvent(event.getEventType(), toDrive(event.getStorageDevice()));
        for (DeviceEventListener listener : listeners) {
            listener.onDeviceEvent(deviceEvent);
        }
    }

    private static ExternalDrive toDrive(USBStorageDevice device) {
        return new ExternalDrive(device.getRootDirectory(), device.getDeviceName());
    }
}
