/*
 * Finds the newest file matching spaceadmins*.csv (case-insensitive) in the working folder and
 * turns its rows into a map from space name to admin entries. The constructor picks a file and
 * loads it at once. reload() rescans the folder and re-reads only when a file newer than the last
 * one chosen appears, so the modification time held in filetime is state shared by setLatestFile,
 * reload and loadCSV. enabled() tells callers whether a file was found, and getEntries returns
 * whatever map the last successful load produced.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class SpaceAdminBarclaysWorkaround {

    private static final Logger LOG = Logger.getLogger(SpaceAdminBarclaysWorkaround.class.getName());

    private File spaceAdminsFile = null;
    /**
     * Starts at Instant.MIN so that any real modification time compares greater and the first
     * readable file is taken.
     */
    private FileTime filetime = FileTime.from(Instant.MIN);
    /**
     * Replaced as a whole by each successful load; it stays empty if no file is ever read, and
     * keeps its old contents if a later read fails.
     */
    private Map<String, List<BarclaysCSVEntry>> entries = new HashMap<>();

    public SpaceAdminBarclaysWorkaround(){
       
        File[] files = getMatchingFiles();
    
        if (files == null || files.length == 0) {
            LOG.warning("no spaceadmins csv found");
          

        } else {
            LOG.log(Level.INFO, "found {0} files matching spaceadmins*.csv", files.length);
        
            // Fallback choice: if every attribute read in setLatestFile fails, nothing there
            // changes and this first listed file is still the one loaded.
            spaceAdminsFile = files[0];
            setLatestFile(files);
            loadCSV();
  
        }
        
    }

    public Map<String, List<BarclaysCSVEntry>> getEntries() {
        return entries;
    }

    /**
     * File.listFiles returns null when the working folder is not a readable directory, which is
     * why callers check for null as well as for an empty array.
     */
    private File[] getMatchingFiles() {
        String wf = WorkingFolder.getWorkingFolder();
        File dir = new File(wf);
        FileFilter fileFilter = WildcardFileFilter.builder()
                .setWildcards("spaceadmins*.csv").setIoCase(IOCase.INSENSITIVE).get();

        File[] files = dir.listFiles(fileFilter);
        return files;
    }

    /**
     * Keeps the file whose modification time is strictly greater than the one already held, and
     * reports whether that happened. Example: held time MIN, file a at 10, file b at 20 gives a
     * first (10 > MIN), then b (20 > 10), and returns true; a later call over the same files finds
     * nothing newer than 20 and returns false. On a tie, the file listed earlier stays.
     */
    private boolean setLatestFile(File[] files){
        boolean changed = false;
        for (File f : files) {
                try {
                    BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                    FileTime ft = attr.lastModifiedTime();
                    if (ft.compareTo(filetime) > 0) {
                        spaceAdminsFile = f;
                        filetime = ft;
                        changed = true;
                    }
                } catch (IOException ex) {
                    Logger.getLogger(SpaceAdminBarclaysWorkaround.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        LOG.log(Level.INFO, "Using SpaceAdmins CSV {0} Last modified {1}", new Object[]{spaceAdminsFile.toPath().getFileName(), filetime});
        return changed;
    }

    public boolean enabled(){
        return (spaceAdminsFile != null);
    }

    /**
     * Returns true only when a newer file was found and re-read. When no file is found, the state
     * is reset so enabled() turns false and any file that appears later counts as newer; entries
     * keeps the last map loaded.
     */
    public boolean reload(){
        File[] files = getMatchingFiles();
        if (files == null || files.length == 0){
            LOG.warning("No spaceadmins csv found when reloading");
            spaceAdminsFile = null;
            this.filetime = FileTime.from(Instant.MIN);
            return false;
        }
      
        boolean changed = setLatestFile(files);
        if (changed){
            loadCSV();
            return true;
        }
        return false;
    }
   
  

    private boolean loadCSV() {
        if (spaceAdminsFile == null) {
            LOG.severe("Attempt to read spaceadmins csv when file is null");
        }
        try (BufferedReader br = new BufferedReader(new FileReader(spaceAdminsFile))) {
            String line;
            List<BarclaysCSVEntry> list = new ArrayList<>();
            while ((line = br.readLine()) != null) {

                // skip the header line
                if (line.startsWith("user_name")) {
                    continue;
                }
                String[] parts = line.split(",");
                // Three or more columns: the first is ignored and the second and third are trimmed
                // into the entry, so "x, DOC, a@b" gives ("DOC", "a@b"). Exactly two columns: both
                // are used. Lines with a single column, such as blank lines, are dropped.
                if (parts.length >= 3) {

                    list.add(new BarclaysCSVEntry(parts[1].trim(), parts[2].trim()));

                }
                if (parts.length == 2) {
                    list.add(new BarclaysCSVEntry(parts[0].trim(), parts[1].trim()));
                }

            }
            // Rows without an email are removed before grouping, so they count toward neither the
            // admin total nor any space's list.
            list.removeIf(p -> p.getEmail() == null);
            //convert to map
            entries = list.stream()
                    .collect(Collectors.groupingBy(b -> b.getSpaceName()
                    ));

            LOG.log(Level.INFO, "loaded {0} space admins for {1} spaces", new Object[]{list.size(), entries.size()});
            return true;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SpaceAdminBarclaysWorkaround.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SpaceAdminBarclaysWorkaround.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

}
