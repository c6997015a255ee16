/*
 * Works with Google Drive files: it fetches metadata, classifies files by MIME type, downloads or
 * exports content, lists the ids of a folder's children across pages and rebuilds folder paths
 * from a file up to its roots. Path building is the only instance behaviour. It reads parent
 * folders through a small per-instance cache, so repeated parents are not fetched again within a
 * minute. The static helpers turn IOExceptions into logged warnings plus an empty result.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * helpers to deal with files on Google Drive
 *
 */
public class FileHelpers {
    
    private static final Logger LOG = Logger.getLogger(FileHelpers.class.getName());
    /**
     * Exact MIME strings of Google types that isIgnoreType reports as skippable; any other type,
     * including unlisted Google types, is not ignored.
     */
    private static final Set<String> ignoreMimeTypes;

    
    static {
        ignoreMimeTypes = new HashSet<>();
        ignoreMimeTypes.add("application/vnd.google-apps.audio");
        ignoreMimeTypes.add("application/vnd.google-apps.drive-sdk");
        ignoreMimeTypes.add("application/vnd.google-apps.drawing");
        ignoreMimeTypes.add("application/vnd.google-apps.map");
        ignoreMimeTypes.add("application/vnd.google-apps.photo");    // media
        ignoreMimeTypes.add("application/vnd.google-apps.shortcut");
        ignoreMimeTypes.add("application/vnd.google-apps.site");
        ignoreMimeTypes.add("application/vnd.google-apps.video");    // media        
    }


    // file_id => File
    private final Cache<String, File> folderIdToFolder;

    public FileHelpers() {
        // Holds at most 32 folders, each for one minute after it is loaded, which limits how long
        // a renamed or moved folder shows stale data.
        folderIdToFolder = CacheBuilder.newBuilder().maximumSize(32).expireAfterWrite(1, TimeUnit.MINUTES).build();
    }


    /**
     * Synchronized, so lookups on one instance run one at a time, including the Google call on a
     * miss. A loader that returns null makes Cache.get throw InvalidCacheLoadException, which is
     * caught below. A missing folder therefore gives null and is not cached, so the next call asks
     * Google again.
     */
    private synchronized File getFolder(Drive service, String folderId) {
        
        try {
            return folderIdToFolder.get(folderId, () -> {
                Optional<File> f = getFolderFromGoogle(service, folderId);
                if (f.isPresent()) return f.get();
                return null;
            });
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException ex) {
            Logger.getLogger(FileHelpers.class.getName()).log(Level.WARNING, "Folder{0} not found {1}", new Object[]{folderId, ex.getMessage()});
           return null;
        }

    }
    
    /**
     * get a file from file id
     * @param service
     * @param fileId
     * @return 
     */
    public static Optional<File> getFileFromGoogle(Drive service, String fileId) {
        try {
            // A null id returns empty without any request.
            if (null==fileId) return Optional.empty();
            // Only the fields named in this mask are filled in on the returned File; any other
            // getter returns null.
            File ret = service.files().get(fileId).setFields("createdTime,explicitlyTrashed,id,kind,lastModifyingUser(displayName,emailAddress,permissionId),md5Checksum,mimeType,modifiedTime,name,owners(displayName,emailAddress,permissionId),parents,permissions(displayName,domain,emailAddress,id,kind,role,type),properties,shared,size,trashed,version,ownedByMe,webContentLink,webViewLink").execute();
            return Optional.of(ret);
        } catch (IOException e) {
            Logger.getLogger(FileHelpers.class.getName()).log(Level.WARNING, "{0}", e.getMessage());
            return Optional.empty();
        }
    }


    /**
     * get a folder from folder id
     * @param service
     * @param fileId
     * @return 
     */
    private Optional<File> getFolderFromGoogle(Drive service, String fileId) {
        try {
            // A narrower mask than for files: folders from the cache carry no size, owners, times
            // or trashed-explicitly flag.
            return Optional.of(service.files().get(fileId).setFields("id,mimeType,name,parents,permissions(displayName,domain,emailAddress,id,kind,role,type),properties,shared,trashed,version").execute());
        } catch (IOException e) {
            Logger.getLogger(FileHelpers.class.getName()).log(Level.WARNING, "{0}", e.getMessage());
            return Optional.empty();
        }
    }



    /**
     * does not insert anything, always reports success
     * @param service
     * @param file
     * @param content
     * @return 
     */
    public static boolean insertCommentInFile(Drive service, File file, String content) {
        return true;
    }

    public static boolean isGoogleAppsFile(File file) {
        // Needs the MIME type to have been fetched; a null type throws NullPointerException here
        // and in the checks below.
        return file.getMimeType().startsWith("application/vnd.google-apps.");
    }

    public static boolean isGoogleDoc(File file) {
        return file.getMimeType().equals("application/vnd.google-apps.document");
    }

    public static boolean isGoogleSpreadSheet(File file) {
        return file.getMimeType().equals("application/vnd.google-apps.spreadsheet");
    }

    public static boolean isGoogleForm(File file) {
        return file.getMimeType().equals("application/vnd.google-apps.form");
    }

    public static boolean isGooglePresentation(File file) {
        return file.getMimeType().equals("application/vnd.google-apps.presentation");
    }

    
    public static boolean isIgnoreType(String googleMimeType) {
        return ignoreMimeTypes.contains(googleMimeType);
    }

    public static boolean isFolder(File file) {
        return file.getMimeType().equals("application/vnd.google-apps.folder");
    }

    public static boolean isInTrash(File file) {
        // Both Booleans are unboxed, so the File must have been fetched with explicitlyTrashed and
        // trashed, as getFileFromGoogle does; a null throws.
        return file.getExplicitlyTrashed() || file.getTrashed();
    }


    public static Optional<byte[]> downloadFileContent(Drive service, File file)  {
        
        Long size = file.getSize();
        // A size of exactly 0 skips the request; a null size still downloads, and Google apps
        // files carry no size, so they are exported.
        if (size!=null && size==0) {
            return Optional.empty();
        }

        
        // The stream from downloadFile is closed by try-with-resources after all its bytes are
        // read.
        try (
             InputStream is = FileHelpers.downloadFile(service, file)) {
                byte[] ret = is.readAllBytes();
                return Optional.of(ret);
        } catch (HttpResponseException ex) {
            LOG.log(Level.WARNING, file.getName());
            LOG.log(Level.WARNING, ex.getContent());
        } catch (IOException ex) {
            Logger.getLogger(FileHelpers.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        // Any failure gives an empty Optional. An unsupported Google apps type gives Optional of a
        // zero-length array instead, because downloadFile returns an empty stream for it.
        return Optional.empty();
    }
    
    /**
     * download a file; google apps files are exported to office formats
     * (forms as zip), other google apps types give empty content
     * @param service
     * @param file
     * @return stream with file content
     */
    public static InputStream downloadFile(Drive service, File file) throws IOException {
        
        // The whole content is buffered in memory and then wrapped in a stream.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Google apps files have no stored bytes of their own, so documents, slides and sheets are
        // exported as Office files and forms as a zip.
        if (isGoogleAppsFile(file)) {
            if (isGoogleDoc(file)) {
                service.files()
                        .export(file.getId(), "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                        .executeMediaAndDownloadTo(outputStream);
            } else if (isGooglePresentation(file)) {
                service.files()
                        .export(file.getId(), "application/vnd.openxmlformats-officedocument.presentationml.presentation")
                        .executeMediaAndDownloadTo(outputStream);
            } else if (isGoogleSpreadSheet(file)) {
                service.files().export(file.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").executeMediaAndDownloadTo(outputStream);
            } else if (isGoogleForm(file)) {
                service.files().export(file.getId(), "application/zip").executeMediaAndDownloadTo(outputStream);
            } else {
                Logger.getLogger(FileHelpers.class.getName()).log(Level.WARNING, "Not downloading google apps file with type {0}", file.getMimeType());
                return new ByteArrayInputStream(new byte[0]);
            }
        } else {
            // Any other file is downloaded as its stored bytes.
            service.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Each path runs from a root folder down to the file's parent, joined by "/", and the file's
     * own name is added only when it has no parents. For example, a file in B whose parent A has
     * no parents gives "A/B". A parent that can't be fetched is skipped, and several parents give
     * several paths, with duplicates removed by the set.
     */
    private Set<String> getPathsFromRoot(Drive drive, File file) {
        Set<String> fileLocation = new HashSet<>();
        List<String> parents = file.getParents();

        if (parents == null) {
            fileLocation.add(file.getName());
            return fileLocation;
        }

        for (String parent : parents) {
            File parentObj = getFolder(drive, parent);
            if (null == parentObj) {
                Logger.getLogger(FileHelpers.class.getName()).log(Level.WARNING, "Can''t get parent of {0} id={1}", new Object[]{file.getName(), parent});
                continue;
            }
            // A parentless folder is a root, so its name alone starts the path.
            if (parentObj.getParents() == null) {
                fileLocation.add(parentObj.getName());
                continue;
            }
            Set<String> grandParentPaths = getPathsFromRoot(drive, parentObj);

            for (String grandparentPath : grandParentPaths) {
                fileLocation.add(grandparentPath + "/" + parentObj.getName());
            }
        }
        return fileLocation;
    }

    /**
     * Paths are joined with commas in HashSet order, which is unspecified.
     */
    public String getLocations(Drive drive, File file) {
        return StringUtils.join(getPathsFromRoot(drive, file), ",");
    }

    
    /**
     * Returns the ids of direct children of any type, folders included, except trashed ones. An
     * IOException on any page discards the ids already collected and returns an empty set.
     */
    public static Set<String> getChildIds(Drive service, File folder ) {
        Set<String> ret = new HashSet<>();
        FileList flist;
        try {
            // Follows every result page the list call gives; trashed children are
            // excluded.
            String pageToken = null;
            do {
                // The folder id is quoted into the query text, so it must be a plain Drive id.
                flist = service.files().list().setQ("'" + folder.getId() + "' in parents  and trashed = false").setPageToken(pageToken).execute();
                for (File f : flist.getFiles()) {
                    ret.add(f.getId());
                }
                pageToken = flist.getNextPageToken();
            } while (pageToken != null);
        } catch (IOException ex) {
            Logger.getLogger(FileHelpers.class.getName()).log(Level.WARNING, "{0}", ex.getMessage());
            return Collections.emptySet();
        }
        return ret;
    }


    
}
