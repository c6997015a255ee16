package unnamed;

/**
 * Name and type of a file store.
 */
public class FileStoreInfo {

    /**
     * FileStore.name() and FileStore.type(), as NetworkDriveDetector collects them.
     */
    public final String name;
    public final String type;

    public FileStoreInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
