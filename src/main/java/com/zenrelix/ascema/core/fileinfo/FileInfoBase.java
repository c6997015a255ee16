package com.zenrelix.ascema.core.fileinfo;

import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * What the search knows about one file or item, local or on a cloud platform: where it is, its
 * dates, size, people, type and permissions, and the sub parts its parse produced.
 */
public class FileInfoBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not final, unlike the other identity fields, so subclasses can change the shown path while
     * confirmPath keeps its value.
     */
    protected String path;
    private final String confirmPath;
    private final String fileName;
    private final FileDates fileDates;
    /**
     * Not final so that setSize can fill it in after the contents are parsed.
     */
    private long size;
    private final String lastModifiedBy;
    private final String owner;
    private final MimeType mimeType;
    private final Set<FilePermission> permissions;
    /**
     * Never null after construction. getSubParts hands out this list itself.
     */
    private List<FileInfoSubPart> subParts = new ArrayList<>();

    /**
     * A local file; its owner is read from the file system.
     */
    public FileInfoBase(Path path, FileDates dates, long size, String name, String extension, MimeType mime, Set<FilePermission> permissions) {
        this.path = path.toString();
        // For a local file, a match is confirmed against the path shown.
        this.confirmPath = this.path;
        this.fileName = name;
        this.fileDates = dates;
        this.size = size;
        // The file system names no last modifier. A sub part may still name one through
        // getLastModifiedBy.
        this.lastModifiedBy = "";
        this.owner = readOwner(path);
        this.mimeType = mime;
        this.permissions = permissions;
    }

    /**
     * An item on a platform, where the path used to confirm a match may differ from the path shown.
     */
    public FileInfoBase(String confirmPath, String path, String name, FileDates dates, long size, String lastModifiedBy, String owner, MimeType mime, Set<FilePermission> permissions) {
        this.path = path;
        this.confirmPath = confirmPath;
        this.fileName = name;
        this.fileDates = dates;
        this.size = size;
        this.lastModifiedBy = lastModifiedBy;
        this.owner = owner;
        this.mimeType = mime;
        this.permissions = permissions;
    }

    /**
     * Empty string when the file can't be read, the file system has no owner view, or access is
     * denied, so construction never fails on the owner.
     */
    private static String readOwner(Path path) {
        try {
            return Files.getOwner(path).getName();
        } catch (IOException | UnsupportedOperationException | SecurityException ex) {
            return "";
        }
    }

    public String getPath() {
        return path;
    }

    public String getConfirmPath() {
        return confirmPath;
    }

    public String getFileName() {
        return fileName;
    }

    public FileDates getFileDates() {
        return fileDates;
    }

    public long getSize() {
        return size;
    }

    /**
     * For items whose contents are only read once the cache has parsed them (Confluence bodies).
     */
    public void setSize(long size) {
        this.size = size;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * The part's own last modifier where its metadata names one, else the file's.
     */
    public String getLastModifiedBy(FileInfoSubPart subPart) {
        // A null part, or a part whose modifier is null or empty, falls back to the file's value.
        if (subPart != null && subPart.getModifiedBy() != null && !subPart.getModifiedBy().isEmpty()) {
            return subPart.getModifiedBy();
        }
        return lastModifiedBy;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public Set<FilePermission> getPermissions() {
        return permissions;
    }

    public List<FileInfoSubPart> getSubParts() {
        return subParts;
    }

    public void setSubParts(Collection<FileInfoSubPart> subParts) {
        // Copied, so later changes to the caller's collection don't reach this file.
        this.subParts = new ArrayList<>(subParts);
    }

    /**
     * Defaults for items without versions: no version string, and always the current one.
     * Subclasses can override these.
     */
    public String getVersion() {
        return "";
    }

    public boolean isCurrentVersion() {
        return true;
    }

    /**
     * Empty unless a subclass has an address to report.
     */
    public String getTopLevelEmailAddress() {
        return "";
    }

    /**
     * Whether the content is worth parsing: never for an invalid file, and for a binary one only
     * when the extension filter says to ignore the reported type.
     */
    public boolean supportedMimeType(ExtensionMatcher extMatcher) {
        // A file whose type is unknown is parsed.
        if (mimeType == null) {
            return true;
        }
        return switch (mimeType) {
            case INVALID -> false;
            // Matched on the shown path, not on confirmPath.
            case BINARY -> extMatcher.ignoreReportedMimeType(getPath());
            default -> true;
        };
    }

    /**
     * A sub part of this file from one parse result, named after the file unless the result's
     * metadata names it.
     */
    public Optional<FileInfoSubPart> createSubPart(ParseResult result) {
        // A result without metadata gives no sub part. Its text and XML go in as the result holds
        // them.
        if (result.getMetadata() == null) {
            return Optional.empty();
        }
        return Optional.of(new FileInfoSubPart(fileName, result.getMetadata(), result.getText(), result.getXml()));
    }
}
