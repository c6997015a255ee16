package unnamed;

/**
 * Told when a removable drive is connected or removed.
 */
public interface DeviceEventListener {

    /**
     * Called from DriveDetector.usbDriveEvent, once per listener for each event.
     */
    void onDeviceEvent(DeviceEvent event);
}
