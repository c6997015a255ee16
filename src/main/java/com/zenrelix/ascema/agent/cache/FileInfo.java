/*
 * A cache-side file record that hands all its metadata to the base class and changes only how the
 * stored path string is read back.
 */
package com.zenrelix.ascema.agent.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

public class FileInfo extends FileInfoBase {
    private static final long serialVersionUID = 1L;

    public FileInfo(Path path, FileDates dates, long size, String name, String extension, MimeType mime, Set<FilePermission> permissions ) {
        super(path, dates, size, name, extension, mime,permissions );
    }

    @Override
    public String getPath() {
        // normalise through Paths when possible, otherwise return the raw value
        try {
           // Paths normalises the string for the platform; for example on Unix "/a//b/" comes back
           // as "/a/b".
           return Paths.get(path).toString();
        }
        catch ( InvalidPathException notPath ) {
            // A string the platform rejects as a path, such as one containing a NUL character, is
            // returned unchanged.
            return path;
        }
    }

}
