package unnamed;

import java.io.File;

/**
 * A removable drive: its root folder and its volume label.
 */
public class ExternalDrive {

    public final File drive;
    /**
     * Set from the detector's device name, and shown after the root in toString.
     */
    public final String type;

    public ExternalDrive(File drive, String type) {
        this.drive = drive;
        this.type = type;
    }

    @Override
    public String toString() {
        return drive + " (" + type + ")";
    }
}
