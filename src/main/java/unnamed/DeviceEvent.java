package unnamed;

import net.samuelcampos.usbdrivedetector.events.DeviceEventType;

/**
 * A removable drive that was connected or removed.
 */
public class DeviceEvent {

    /**
     * Whether the drive was connected or removed, as the library reports it.
     */
    public final DeviceEventType type;
    public final ExternalDrive drive;

    public DeviceEvent(DeviceEventType type, ExternalDrive drive) {
        this.type = type;
        this.drive = drive;
    }
}
