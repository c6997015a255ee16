/*
 * Describes one file's change in a diff with the JGit change type, old and new paths, and owner
 * and last-modifier names. A changed-line string and a map from JGit edit type to text are
 * attached later through setters. toString then renders everything as one string, header first,
 * followed by the map entries.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.Map;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.Edit;

public class FileDiffInfo
{
    private DiffEntry.ChangeType changeType;
    private String oldPath;
    private String newPath;
    /**
     * Kept as a single string; nothing here parses or checks its contents.
     */
    private String csvLineNumbersChanged;
    private String ownerName;
    private String lastModifiedBy;
    /**
     * Keyed by JGit's Edit.Type, so it holds at most one string per kind of edit (INSERT, DELETE,
     * REPLACE, EMPTY). It stays null until setEditMap is called.
     */
    private Map<Edit.Type,String> editMap;
    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }
    
    public DiffEntry.ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(DiffEntry.ChangeType changeType) {
        this.changeType = changeType;
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    public Map<Edit.Type, String> getEditMap() {
        return editMap;
    }

    public void setEditMap(Map<Edit.Type, String> editMap) {
        this.editMap = editMap;
    }

    public String getCsvLineNumbersChanged() {
        return csvLineNumbersChanged;
    }

    public void setCsvLineNumbersChanged(String csvLineNumbersChanged) {
        this.csvLineNumbersChanged = csvLineNumbersChanged;
    }

    /**
     * Owner is passed before last modifier, the reverse of the order the assignments below use.
     * The line string and the edit map stay null.
     */
    public FileDiffInfo(DiffEntry.ChangeType changeType, String oldPath, String newPath, String ownerName, String lastModifiedBy) 
    {
        this.changeType = changeType;
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.lastModifiedBy = lastModifiedBy;
        this.ownerName = ownerName;
    }

	@Override
    public String toString()
    {
        // The header ends with a newline. For example, MODIFY with paths a.txt and a.txt, owner x
        // and modifier y gives "changeType: MODIFY oldPath: a.txt newPath: a.txt lastModifiedBy: y
        // ownerName: x" and then a line break.
        String fileDiffInfoObjStr = "changeType: " + this.changeType + " oldPath: " + this.oldPath + " newPath: " + this.newPath 
                                        + " lastModifiedBy: " + this.lastModifiedBy + " ownerName: " + this.ownerName +"\n";
        // Appends " Key: X,Value: Y" for each edit type after the header line. It appends
        // nothing if setEditMap was never called.
        if (this.getEditMap() != null) {
        // The header is the reduce identity and entries are concatenated in the map's own
        // iteration order. A map {INSERT=1-3} adds " Key: INSERT,Value: 1-3", with no newline
        // after any entry.
        fileDiffInfoObjStr =  this.getEditMap().entrySet().stream().map(mapEntry -> " Key: " + mapEntry.getKey() + ",Value: " + mapEntry.getValue())
                .reduce(fileDiffInfoObjStr, String::concat); 
        }
        
		return fileDiffInfoObjStr;
    }
}
