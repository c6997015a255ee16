package unnamed;

import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the special folders of a real time protection job are on this machine: the user's
 * desktop and documents folders and the shared folders.
 */
public class SpecialFolders {

    /**
     * The folders of the given type; none for OTHER, whose path the job names itself.
     */
    public static List<Path> getFolders(SpecialFolderType type) {
        // Desktop and Documents are resolved by name under the JVM's user.home directory, whether
        // or not they exist.
        String home = System.getProperty("user.home");
        switch (type) {
            case DESKTOP:
                return Collections.singletonList(Paths.get(home, "Desktop"));
            case DOCUMENTS:
                return Collections.singletonList(Paths.get(home, "Documents"));
            case SHARED:
                // network shares are a Windows registry setting, elsewhere macOS's shared folder
                if (Platform.getPlatform().equals(Platform.WINDOWS)) {
                    List<Path> shares = new ArrayList<>();
                    for (File share : FileShares.getShares()) {
                        shares.add(share.toPath());
                    }
                    // One path per share that FileShares reports, which may be none.
                    return shares;
                }
                if (Platform.getPlatform().equals(Platform.OSX)) {
                    return Collections.singletonList(Paths.get("/Users/Shared"));
                }
                // Platforms other than Windows and macOS have no shared folder, so SHARED yields
                // nothing there.
                return Collections.emptyList();
            default:
                // OTHER and any other type end here with no folders.
                return Collections.emptyList();
        }
    }
}
