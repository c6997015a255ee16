package com.zenrelix.ascema.core.settings;

import java.io.File;

/**
 * The folder that holds the local Derby databases: the cache folder override from the settings
 * (DISK_CACHE_FOLDER) when one is set, else "db" in the working folder.
 */
public class DBFolder {

    /**
     * A null or empty override both mean none, so the working folder's db folder is used.
     */
    public static String getDbFolderOrOverride() {
        String override = SettingsFile.getInstance().getCacheFolderOverride();
        if (override != null && !override.isEmpty()) {
            File f = new File(override);
            // Creates the folder, with any missing parents, before the path is handed out for the
            // databases.
            if (!f.exists()) {
                f.mkdirs();
            }
            return override;
        }
        return WorkingFolder.getDbFolder();
    }
}
