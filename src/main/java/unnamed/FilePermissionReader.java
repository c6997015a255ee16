/*
 * Returns the principals that hold permissions on a file, and falls back to a set holding only the
 * given owner whenever ACLs are not read.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilePermissionReader {

    public static Set<FilePermission> getPermissions(Path path, String owner) {

        try {
            Set<FilePermission> permissions = new HashSet<>();

            // ACL entries are converted only on Windows and only when the file store supports ACL
            // views; every other branch returns a one-element set with the owner. Duplicate
            // principals collapse according to FilePermission equality, and an ACL with no entries
            // yields an empty set rather than the owner.
            if (Platform.getPlatform().equals(Platform.WINDOWS)) {
                FileStore fileStore = Files.getFileStore(path);
                boolean supported = fileStore.supportsFileAttributeView(AclFileAttributeView.class);
                if (supported) {
                    AclFileAttributeView aclAttr = Files.getFileAttributeView(path, AclFileAttributeView.class);
                    // A null view drops through to the owner-only fallback at the end of the
                    // method.
                    if (aclAttr != null) {
                        List<AclEntry> acls = aclAttr.getAcl();
                        for (AclEntry acl : acls) {
                            permissions.add(FilePermission.fromUserPrincipal(acl.principal()));
                        }

                        return permissions;
                    }
                } else {
                    return Collections.singleton(FilePermission.newUser(owner));
                }

            } else {

                return Collections.singleton(FilePermission.newUser(owner));
            }

        } catch (IOException e) {
            // An I/O failure while reading the store or the ACL is logged and also ends in the
            // owner-only set.
            Logger.getLogger(FilePermissionReader.class.getName()).log(Level.WARNING, null, e);

        }
        return Collections.singleton(FilePermission.newUser(owner));
    }
}
