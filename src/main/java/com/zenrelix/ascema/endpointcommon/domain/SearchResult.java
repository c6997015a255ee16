/*
 * Describes one file found by a search. It records the file's area, event time, file dates,
 * permissions text, ownership names, quarantine state and version details, on top of the pattern
 * matches held by the base class. Equality and hashing use only the file path and the matches,
 * while ordering uses the event date, so compareTo and equals can disagree. The link and
 * permissions fields are serialised only when the Kryo context enables them.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

public class SearchResult extends BaseResultWithPatternMatch 
implements Comparable<SearchResult>, ISearchResult
{
    private static final long serialVersionUID = 1L;

    private String lastModifiedBy;
    private String owner;
    private String user;
    private String userId;
    private final NamedArea namedArea;
    private final Date eventDate;
    private boolean quarantined;
    /**
     * These strings default to "" rather than null. The copy constructor carries them over.
     */
    private String quarantinePath = "";
    private FileDates fileDates;
    private String version = "";
    private boolean isCurrentVersion;
    private String confirmPath = "";
    private String topLevelAlertingEmail = "";
    /**
     * This is set on every construction path, including the no-arg one, but the copy constructor
     * does not copy it, so a copy starts with an empty action result.
     */
    private ActionResult actionResult = ActionResult.createEmptyResult();

    /**
     * Written and read only when the Kryo context holds "link", as ResultsSerialiser sets. The
     * copy constructor does not copy it, so a copy's link is "".
     */
    @FieldSerializer.Optional("link")
    private String link = "";
    
    /**
     * Holds the text form produced by FilePermission.formatCollection, not the set itself. It is
     * serialised only when the context holds "permissions".
     */
    @FieldSerializer.Optional("permissions")
    private final String permissions;
    private String actionableId;
    
    /**
     * 
     * @param date
     * @param job
     * @param deviceName
     * @param filePath
     * @param area
     * @param type
     * @return 
     */
    public static SearchResult createResultForTesting(Date date, 
                                                      Job job,
                                                      String deviceName,
                                                      String filePath, 
                                                      NamedArea area, 
                                                      ResultType type) {
        return new SearchResult(date, job, deviceName, filePath, area, type); 
    }
    
    /**
     * Leaves the area, the event date and the file dates null. compareTo therefore fails on an
     * instance built this way until its fields are filled in some other way.
     */
    public SearchResult() {
        super();
        this.namedArea = null;
        this.eventDate = null;
        this.fileDates = null;
        this.permissions = "";
        this.version = "";
        this.isCurrentVersion = true;
        this.confirmPath = "";
        this.actionableId = "";
    }
    
    private SearchResult(Date date, 
                         Job job,
                         String deviceName,
                         String filePath, 
                         NamedArea area, 
                         ResultType type) {
        super(type, job, deviceName, filePath, "", "");
        this.namedArea = area;
        this.eventDate = date;
        this.quarantined = false;
        this.quarantinePath = "";
        // Three separate Instant.now() calls are made, so the three dates can differ slightly.
        this.fileDates = new FileDates(Instant.now(), 
                                       Instant.now(), 
                                       Instant.now());
        this.permissions = "";
        this.version = "";
        this.isCurrentVersion = true;
        this.confirmPath = filePath;
        this.actionableId = "";
    }
    
    /**
     * 
     * @param job
     * @param deviceName
     * @param filePath
     * @param fileDates
     * @param subPath
     * @param info
     * @param area
     * @param permissions
     * @param type 
     */
    public SearchResult(Job job,
                        String deviceName,
                        String filePath,
                        FileDates fileDates,
                        String subPath, 
                        String info,
                        NamedArea area,
                        Set<FilePermission> permissions,
                        ResultType type) 
    {
        super(type, job, deviceName, filePath, subPath, info);           
        this.namedArea = area;
        // The event date is the moment this object is created, not a date of the file, so
        // compareTo orders results by when they were produced.
        this.eventDate = new Date();
        this.quarantined = false;
        this.quarantinePath = "";
        this.fileDates = fileDates;
        this.permissions = FilePermission.formatCollection(permissions);
        this.version = "";
        this.isCurrentVersion = true;
        // confirmPath starts as the file path until setConfirmPath changes it.
        this.confirmPath = filePath;
        this.topLevelAlertingEmail = "";
        this.actionableId = "";
    }
    
    /**
     * @param sr
     * @param type
     */
    protected SearchResult(SearchResult sr, ResultType type) {
        // The Job is rebuilt from sr, and the matches are added into this object's own collection.
        // namedArea and fileDates are shared by reference rather than copied, while link and
        // actionResult keep their defaults.
        super(type, Job.createFromSearchResult(sr), sr.deviceName, sr.filePath, sr.subPath, sr.info);
        this.namedArea = sr.namedArea;
        this.eventDate = sr.getEventDate();
        this.quarantined = sr.quarantined;
        this.quarantinePath = sr.quarantinePath;
        this.results.addAll(sr.results);
        this.lastModifiedBy = sr.getLastModifiedBy();
        this.owner = sr.getOwner();
        this.userId = sr.getUserId();
        this.user = sr.getUser();
        this.fileDates = sr.fileDates;
        this.permissions = sr.permissions;
        this.version = sr.version;
        this.isCurrentVersion = sr.isCurrentVersion;
        this.confirmPath = sr.confirmPath;
        this.topLevelAlertingEmail = sr.getTopLevelAlertingEmail();
        this.actionableId = sr.getActionableId();
    }
    
    /**
     * @return the eventDate
     */
    @Override
    public Date getEventDate() {
        return eventDate;
    }
    
    /**
     * @return the lastModifiedBy
     */
    @Override
    public String getLastModifiedBy()
    {
        return lastModifiedBy;
    }

    /**
     * @param lastModifiedBy the lastModifiedBy to set
     */
    public void setLastModifiedBy(String lastModifiedBy)
    {
        this.lastModifiedBy = lastModifiedBy;
    }

    /**
     * @return the owner
     */
    @Override
    public String getOwner()
    {
        return owner;
    }

    /**
     * @param owner the owner to set
     */
    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    /**
     * @return the namedArea
     */
    public NamedArea getNamedArea()
    {
        return namedArea;
    }

    /**
     * @return the actionableId
     */
    public String getActionableId()
    {
        return actionableId;
    }

    /**
     * @param actionableId the actionableId to set
     */
    public void setActionableId(String actionableId)
    {
        this.actionableId = actionableId;
    }
    
    @Override
    public boolean isQuarantined() {
        return quarantined;
    }

    /**
     * @return the permissions
     */
    public String getPermissions()
    {
        return permissions;
    }
   
    /**
     * @param quarantined the quarantined to set
     */
    @Override
    public void setQuarantined(boolean quarantined) {
        this.quarantined = quarantined;
    }
    
    /**
     * @return the quarantinePath
     */
    @Override
    public String getQuarantinePath() {
        return quarantinePath;
    }

    /**
     * @param quarantinePath the quarantinePath to set
     */
    @Override
    public void setQuarantinePath(String quarantinePath) {
        this.quarantinePath = quarantinePath;
    }
    
    /**
     * @return the user
     */
    @Override
    public String getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    @Override
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return the userId
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    @Override
    public FileDates getFileDates() {
        return fileDates;
    }
    
    /**
     * @param fileDates the fileDates to set
     */
    public void setFileDates(FileDates fileDates) {
        this.fileDates = fileDates;
    }

    /**
     * @return the link
     */
    @Override
    public String getLink() {
        return link;
    }
    
    public void setLink(String link) {
        this.link = link;
    }
    
    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the isCurrentVersion
     */
    public boolean isIsCurrentVersion() {
        return isCurrentVersion;
    }

    /**
     * @param isCurrentVersion the isCurrentVersion to set
     */
    public void setIsCurrentVersion(boolean isCurrentVersion) {
        this.isCurrentVersion = isCurrentVersion;
    }

    /**
     * @return the confirmPath
     */
    public String getConfirmPath() {
        return confirmPath;
    }

    /**
     * @param confirmPath the confirmPath to set
     */
    public void setConfirmPath(String confirmPath) {
        this.confirmPath = confirmPath;
    }
    
    /**
     * @return top level alerting email
     */
    public String getTopLevelAlertingEmail() {
        return topLevelAlertingEmail;
    }
    
    public void setTopLevelAlertingEmail(String topLevelAlertingEmail) {
        this.topLevelAlertingEmail = topLevelAlertingEmail;
    }

    /**
     * @return the actionResult
     */
    public ActionResult getActionResult() {
        return actionResult;
    }

    /**
     * @param actionResult the actionResult to set
     */
    public void setActionResult(ActionResult actionResult) {
        this.actionResult = actionResult;
    }
    
    /**
     * Return the first non-empty user name (in order):
     * User, LastModifiedBy, Owner
     * @return the name, or "" if none is set
     */
    @Override
    public String getUserOrOtherName(){
        // A null name and an empty name are both skipped. For example, with user "" and both
        // lastModifiedBy and owner set, lastModifiedBy is returned.
        if (user != null && !user.isEmpty()){
            return user;
        }
        if (getLastModifiedBy() != null && !getLastModifiedBy().isEmpty()){
            return getLastModifiedBy();
        }
        if (getOwner() != null && !getOwner().isEmpty()){
            return getOwner();
        }
        return "";
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, which keeps hashCode consistent with
        // equals; change both together. Adding matches after the object is placed in a hash-based
        // set changes its hash.
        int hash = 7;
        hash = 11 * hash + Objects.hashCode(this.results);
        hash = 11 * hash + Objects.hashCode(this.filePath);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact-class check means a RetrievalResult never equals a plain SearchResult, even
        // when the path and matches are the same.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SearchResult other = (SearchResult) obj;
        if (!Objects.equals(this.filePath, other.filePath)) {
            return false;
        }
        if (!Objects.equals(this.results, other.results)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(SearchResult o) {
        // Sorts ascending by event date and throws NullPointerException when either date is null.
        // Two different results created in the same millisecond compare as 0, so a TreeSet would
        // keep only one of them.
        return this.eventDate.compareTo(o.eventDate);
    }    
}
