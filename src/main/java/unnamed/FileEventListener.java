package unnamed;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Implemented by job runners that ProtectionManager calls for files in their protected areas.
 */
public interface FileEventListener {
    /**
     * handle a new or modified file in a protected area
     */
    void onFileEvent(final Path p, final BasicFileAttributes attrs, final NamedArea area);
}
