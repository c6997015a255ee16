/*
 * Works out one base working directory per process and hands out named subfolders under it,
 * creating each directory on demand. The base comes from a platform default built from
 * shortCompanyName, unless a redirect.txt file in that default folder names another directory. The
 * result is cached in basePath, so shortCompanyName or the test override must be set before the
 * first getWorkingFolder call, because later changes are ignored. On Windows the base folder and
 * everything already in it get an ACL entry for the local "Users" group the first time the path is
 * resolved.
 */
package com.zenrelix.ascema.core.settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkingFolder {

    /**
     * An empty string means "not resolved yet"; once set, every later getWorkingFolder call
     * returns it unchanged.
     */
    private static String basePath = "";
    private static String shortCompanyName;
    
    /**
     * Only takes effect if called before the first getWorkingFolder call, because the name is
     * built into the default path there.
     */
    public static void setShortCompanyName(String shortCompanyName) {
        WorkingFolder.shortCompanyName = shortCompanyName;
    }
    
    /**
     * Fixes the base path to an "ascematest" folder under LOCALAPPDATA on Windows or the user's
     * home elsewhere, and also sets shortCompanyName. It returns true when it set the path, or
     * when the path was already set to this same test path. It returns false when an earlier call
     * fixed a different base, which then stays in force.
     */
    public static synchronized boolean setBasePathForTesting() {
        Platform platform = Platform.getPlatform();
        String path;
        if (platform.equals(Platform.WINDOWS)) {
            path = System.getenv("LOCALAPPDATA") + File.separator + "ascematest";
        } else {
            path = System.getProperty("user.home") + File.separator + "ascematest";
        }
        if (basePath.isEmpty()) {
            basePath = path;
            shortCompanyName = "zenrelix_unit_test";
            return true;
        } else {
            System.err.println("base=" + basePath + "  "  + path);
            return basePath.equals(path);
        }
    }

    /**
     * Synchronized, so concurrent first callers resolve, create and set permissions only once.
     * Later calls return the cached value at once.
     */
    public static synchronized String getWorkingFolder() {
        if (!basePath.isEmpty()) {
            return basePath;
        }

        Platform platform = Platform.getPlatform();
        // For example, on Windows with ProgramData set to C:\ProgramData and shortCompanyName
        // "abc", the result is C:\ProgramData\abc\DiscoveryAgent. Linux and any other platform use
        // /var/opt/abc/discoveryagent.
        switch (platform) {
            case WINDOWS -> {
                basePath = System.getenv("ProgramData") + File.separator + shortCompanyName + File.separator + "DiscoveryAgent";
            }
            case OSX -> {
                basePath = System.getProperty("user.home") + File.separator + "Library/Application Support/" + shortCompanyName + "/discoveryagent";
            }
            default -> {
                basePath = "/var/opt/" + shortCompanyName + "/discoveryagent";
            }
        }
        // The redirect file sits inside the default folder, so moving the data elsewhere still
        // needs that default folder to exist. The whole file content is used verbatim as the
        // target path, with no trimming.
        String redirFilePath = basePath + File.separator + "redirect.txt";
        File f = new File(redirFilePath);
        if (f.exists()) {
            try {
                String redir = Files.readString(f.toPath());
                if (redir != null && !redir.isEmpty()) {
                    f = new File(redir);
                    // An existing directory is adopted as it is. Otherwise the code tries to
                    // create it, and keeps the platform default if creation fails.
                    if (f.exists() && f.isDirectory()) {
                        basePath = redir;
                        System.out.println("redirect working dir to " + redir);
                    } else {
                        System.out.println("create folder " + redir);
                        boolean ok = f.mkdirs();
                        if (ok) {
                            System.out.println("folder created, redirect working dir to " + redir);
                            basePath = redir;
                        } else {
                            System.out.println("Failed to create folder " + redir + " falling back to " + basePath);
                        }
                    }
                }
            } catch (IOException ex) {
                // A read error leaves basePath at the platform default.
                System.err.println(ex.getMessage());
                //ignore, will default to local path
            }
        }
        System.out.println("base path is " + basePath);

        File wFolder = new File(basePath);

        // Creates the base folder and any missing parents if needed. This runs whether or not a
        // redirect was applied.
        if (!wFolder.exists()) {
            wFolder.mkdirs();
        }
        // Runs only on the first resolution in a process, and walks the entire existing tree, so
        // its cost grows with the number of files already stored.
        if (platform.equals(Platform.WINDOWS)) {
            setFolderPermissionsWindows(wFolder);
        }

        return basePath;
    }
    
    /**
     * Each folder getter follows the same pattern: resolve the base (creating it on first use),
     * append one name, create that subfolder if missing, and return the path with no trailing
     * separator. For example, base /var/opt/abc/discoveryagent gives
     * /var/opt/abc/discoveryagent/db. This one is package-private, unlike the rest.
     */
    static String getDbFolder() {
        String s = getWorkingFolder();
        s = s + File.separator +  "db";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    /**
     * The subfolder is named "scanest" exactly; other code depends on that literal name.
     */
    public static String getScanFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "scanest";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getRepositoryFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "repository";
        File repositoryFolder = new File(s);
        if (!repositoryFolder.exists()) {
            repositoryFolder.mkdirs();
        }
        return s;
    }

    public static String getPauseResumeFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "pause";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getQuarantineFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "quarantine";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getRedactionBackupFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "redactedbackup";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }
    
    /**
     * The same create-on-demand pattern applies. Unlike the base folder, these subfolders are
     * created after the Windows ACL pass, so they rely on inherited entries.
     */
    public static String getGoogleTokensFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "gtoks";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }


    public static String getJniFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "jni";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }
    
    public static String getDBDriverFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "dbdrivers";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }
    
    public static String getClassificationFolder() {
        String s = getWorkingFolder();
        s = s + File.separator + "classification";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    /**
     * Recursively grants the Windows "Users" group read and modify access (without ownership or ACL change) to the given folder and its contents.
     * @param wFolder the folder to update
     */
    public static void setFolderPermissionsWindows(File wFolder) {

        try {
            Path path = wFolder.toPath();
            // If no principal named "Users" exists, the lookup throws an IOException, and no ACL
            // is changed.
            UserPrincipalLookupService upls = path.getFileSystem().getUserPrincipalLookupService();

            final UserPrincipal user
                    = upls.lookupPrincipalByName("Users");
            // preVisitDirectory runs before a directory's children, so each folder is updated
            // before the files inside it.
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    grant(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    grant(file);
                    return FileVisitResult.CONTINUE;
                }

                private void grant(Path p) throws IOException {
                    AclFileAttributeView view
                            = Files.getFileAttributeView(p, AclFileAttributeView.class);

                    // The inherit flags make files and folders created later under a directory
                    // pick up this entry automatically.
                    AclEntry accessEntry = createAccessACLEntry(user);

                    List<AclEntry> acl = view.getAcl();
                    // drops the full-control entry an earlier start added, and earlier copies of this one
                    acl.removeIf(e -> e.type() == AclEntryType.ALLOW && e.principal().equals(user));
                    // Inserted at the front, so the entry is evaluated before the existing ones in
                    // the list.
                    acl.add(0, accessEntry);
                    // An IOException on any single item stops the walk, leaving the remaining
                    // items unchanged, and is logged below.
                    view.setAcl(acl);
                }

                private AclEntry createAccessACLEntry(UserPrincipal user) {
                    AclEntry entry = AclEntry.newBuilder()
                            .setType(AclEntryType.ALLOW)
                            .setPrincipal(user)
                            .setPermissions(EnumSet.complementOf(EnumSet.of(AclEntryPermission.WRITE_ACL, AclEntryPermission.WRITE_OWNER)))
                            .setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                            .build();
                    return entry;
                }

            }
            );
        } catch (IOException ex) {
            Logger.getLogger(WorkingFolder.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
