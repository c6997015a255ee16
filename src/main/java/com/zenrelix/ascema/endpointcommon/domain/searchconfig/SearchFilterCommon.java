package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/*
 * Common search filter. It specifies the Patterns (Regexs) being searched
 * for as well as File Extensions, Modified and Created Dates, classifications
 * and the actions to apply.
 */

public class SearchFilterCommon implements IActionConfig, Serializable {

    private static final long serialVersionUID = -5265112916579907989L;
   
    
    /**
     * Patterns are held in a HashSet, so adding a PatternConfig equal to one already present
     * leaves the set unchanged.
     */
    private Set<PatternConfig> patterns;
    private Set<String> extensionNames;
    
    /**
     * This is separate from extensionNames, and toString only lists extensionNames.
     */
    private Set<String> extensions;

    /**
     * The four dates are nullable, and null means no bound on that side; the getters wrap them in
     * Optional so callers never see the null.
     */
    private LocalDate startModifyDate;
    private LocalDate endModifyDate;
    private LocalDate startCreateDate;
    private LocalDate endCreateDate;

    private ActionCollection actions; 
    
    private boolean searchByFilters = false;
    
    
    private boolean allFileExtensions = false;
    private Set<String> classifications;
    private boolean allClassifications;
    
    public SearchFilterCommon() {
        patterns = new HashSet<>();
        extensions = new HashSet<>();
        classifications = new HashSet<>();
        extensionNames = new HashSet<>();
        startModifyDate = null;
        endModifyDate = null;
        startCreateDate = null;
        endCreateDate = null;
        
        // Prevent null if actions never came.
        actions = new ActionCollection(); 

    }
    
    /**
     * This returns false instead of throwing when setActions has stored null.
     */
    public boolean hasActions(NamedArea area) {
        
        return (actions != null && actions.hasActions(area));
        
    }


    public void addPattern(String p, String displayName, Confidence conf, int minMatches, PatternContextWords contextWords) {
        patterns.add(new PatternConfig(p, displayName, conf, minMatches, contextWords));

    }

    /**
     * The caller's set is stored as given. getPatterns wraps it read-only but does not copy it, so
     * later changes the caller makes to that set still show through. Passing null makes
     * getPatterns and addPattern throw.
     */
    public void setPatterns(Set<PatternConfig> patterns) {
        this.patterns = patterns;
    }
    public Collection<PatternConfig> getPatterns() {

        return Collections.unmodifiableCollection(patterns);

    }
    public Set<String> getExtensions() {
        return Collections.unmodifiableSet(extensions);
    }

    /**
     * The set is stored by reference, so a null here makes getExtensions throw.
     */
    public void setExtensions(Set<String> extensions) {
        this.extensions = extensions;
    }

    public Set<String> getExtensionNames() {
        return Collections.unmodifiableSet(extensionNames);
    }

    /**
     * Passing null makes getExtensionNames and toString throw, since toString calls isEmpty on it.
     */
    public void setExtensionNames(Set<String> extensionNames) {
        this.extensionNames = extensionNames;
    }

    /**
     * This writes the same field as setStartModifyDate, so whichever of the two is called last
     * wins.
     */
    public void setNotChangedBefore(LocalDate date) {
        // The not changed before date is stored as the startModifyDate.
        this.startModifyDate = date;
    }

    public void setStartModifyDate(LocalDate startModifyDate) {
        this.startModifyDate = startModifyDate;
    }

    public void setEndModifyDate(LocalDate endModifyDate) {
        this.endModifyDate = endModifyDate;
    }

    public Optional<LocalDate> getStartModifyDate() {
        return Optional.ofNullable(this.startModifyDate);
    }

    public Optional<LocalDate> getEndModifyDate() {
        return Optional.ofNullable(this.endModifyDate);
    }

    public Optional<LocalDate> getStartCreateDate() {
        return Optional.ofNullable(this.startCreateDate);
    }

    public void setStartCreateDate(LocalDate startCreateDate) {
        this.startCreateDate = startCreateDate;
    }

    public Optional<LocalDate> getEndCreateDate() {
        return Optional.ofNullable(this.endCreateDate);
    }

    public void setEndCreateDate(LocalDate endCreateDate) {
        this.endCreateDate = endCreateDate;
    }
    
    
    /**
     * Returns the earlier of the start create date and the start modify date.
     * If only one of them is set, that one is returned.
     * 
     * @return the earliest start date, or empty if neither is set
     */
    public Optional<LocalDate> getEarliestOfStartDates() {
        
        // One start date or the other exists? return that. 
    
        // Quick tests
        boolean hasStartCreate = ( startCreateDate != null );
        // When both dates are equal the result is the modify date, which has the same value. For
        // example, create 2020-03-01 and modify 2020-05-01 give 2020-03-01.
        boolean hasStartModified = ( startModifyDate != null ); 
        
        if ( ( hasStartCreate == false ) && ( hasStartModified == false ) )
            return Optional.empty();  // Both not found? nothing to evaluate. 
        
        if ( hasStartCreate == false )
            return Optional.of(startModifyDate);   // Only date is here, return it. 
        
        if ( hasStartModified == false )     // Only date is here, return it.
            return Optional.of(startCreateDate); 
        
        // At this point we have 2 dates and must do a comparison. 
        
        boolean modifyAfterCreate = startModifyDate.isAfter(startCreateDate);
        
        // Is the modify date after create date? That means create date is earlier. 
        if (modifyAfterCreate == true) 
            return Optional.of(startCreateDate); 
        
        // Otherwise, modify is earlier (or the same). 
        return Optional.of(startModifyDate); 
        
    }
    
    
    public Optional<LocalDate> getLatestOfEndDates() {
        
        // One end date or the other exists? return that. 
    
        // Quick tests
        boolean hasEndCreate = ( endCreateDate != null );
        // When both dates are equal the create date is returned. For example, create 2020-06-30
        // and modify 2020-09-30 give 2020-09-30.
        boolean hasEndModified = ( endModifyDate != null ); 
        
        if ( ( hasEndCreate == false ) && ( hasEndModified == false ) )
            return Optional.empty();  // Both not found? nothing to evaluate. 
        
        if ( hasEndCreate == false )
            return Optional.of(endModifyDate);   // Only date is here, return it. 
        
        if ( hasEndModified == false )     // Only date is here, return it.
            return Optional.of(endCreateDate); 
        
        // At this point we have 2 dates and must do a comparison. 
        
        boolean modifyAfterCreate = endModifyDate.isAfter(endCreateDate);
        
        // Is the modify date after create date? That means modify date is later. 
        if (modifyAfterCreate == true) 
            return Optional.of( endModifyDate); 
        
        
        // Otherwise, create is later (or the same). 
        return Optional.of(endCreateDate); 
    
    }

    /**
     * The offset is the system default zone's offset at the moment of the call, not on the given
     * date. Across a daylight saving change this can shift the result by the size of that change.
     * The date must not be null.
     */
    public static Instant dateToInstantAtStartOfDay(LocalDate date) {
        
        ZoneOffset offset = OffsetDateTime.now().getOffset();
        return  date.atStartOfDay().toInstant(offset);
        
    }
    

    public static Instant dateToInstantAtEndOfDay(LocalDate date) {
        
        ZoneOffset offset = OffsetDateTime.now().getOffset();
        // The end is exclusive: it is midnight at the start of the next day. For 2020-01-31 at
        // offset +00:00 this gives 2020-02-01T00:00:00Z, so callers should compare with "before",
        // not "at or before".
        return  date.atStartOfDay().plusDays(1).toInstant(offset);
    
    }
    

            
    @Override
    public String toString() {

        // search based on file and folder properties
        StringBuilder sb = new StringBuilder();
        
            // No specific extensions set - all extensions apply. 
            if (extensionNames.isEmpty())
                sb.append(",  All file extensions");
            else {
    
                sb.append(",  Extensions: ");
    
                boolean first = true;
                
                // The order of extensions follows the set's iteration order, which for a HashSet
                // is unspecified.
                for (String s : extensionNames) {
    
                    if (first) {
                        sb.append(s);
                        first = false;
                    } else
                        sb.append(", ").append(s);
    
                }
    
    
            }
    
            if (startModifyDate != null)
                sb.append(". Modified After ").append(startModifyDate.toString());
    
            if (endModifyDate != null)
                sb.append(". Modified Before ").append(endModifyDate.toString());
    
            if (startCreateDate != null)
                sb.append(". Created After ").append(startCreateDate.toString());
    
            if (endCreateDate != null)
                sb.append(". Created Before ").append(endCreateDate.toString());
        
        return sb.toString();
    
    }


    @Override
    public ActionCollection getActions() {
        // This repairs a null left by setActions(null), so every caller gets a usable collection.
        if (actions == null)
            this.actions = new ActionCollection();  // Ensure an ActionCollection is always returned, even if empty.
        
        return actions;
    }

    public void setActions(ActionCollection actions) {
        this.actions = actions;
    }


    public boolean isSearchByFilters() {
        return searchByFilters;
    }

    public void setSearchByFilters(boolean searchByFilters) {
        this.searchByFilters = searchByFilters;
    }

    public boolean isAllFileExtensions() {
        return allFileExtensions;
    }

    public void setAllFileExtensions(boolean allFileExtensions) {
        this.allFileExtensions = allFileExtensions;
    }

    /**
     * Unlike the other set getters, this returns the live set, and it may be null if
     * setClassifications(null) was called.
     */
    public Set<String> getClassifications() {
        return classifications;
    }

    public void setClassifications(Set<String> classifications) {
        this.classifications = classifications;
    }

    public boolean isAllClassifications() {
        return allClassifications;
    }

    public void setAllClassifications(boolean allClassifications) {
        this.allClassifications = allClassifications;
    }

}
