/*
 * Matches file metadata entries by a key, a value or both, instead of scanning tokens of text. The
 * constructors lowercase and trim the key and value and record which of them were given. getName
 * encodes the display name, key and value into one string that fromName parses back. checkMetadata
 * is called for each metadata entry and stores its verdict in keyOK and valueOK; hasResults reads
 * them, and getResults consumes and clears them. So the calls must come in that order, and the
 * instance holds per-entry state.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MetadataPattern extends StatelessPatternBase implements IPatternCheck {

    private static final long serialVersionUID = 1L;    
    
    /**
     * Stored lowercased and trimmed, or empty when no key was given; keySpecified, not emptiness,
     * decides whether the key is checked.
     */
    private final String key;
    private final String value;
    private final boolean keySpecified;
    private final boolean valueSpecified;
    private String displayName;
    
    public MetadataPattern() {
        super(new ContextWords(), new DummyValidator(), 0, "");        
        key = "";
        value = "";
        displayName = "";
        keySpecified = false;
        valueSpecified = false;
    }
    
    /**
     * The display name is derived from what was given: both gives "Metadata <key>=<value>", key
     * only gives "Metadata Key <key>", and anything else, including neither, gives "Metadata Value
     * <value>".
     */
    public MetadataPattern(String key, String val) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        
        if (key == null || key.isEmpty()) {
            this.key = "";
            keySpecified = false;
        }
        else {
            // lowercase so match on EXIF and exif for example
            this.key = key.toLowerCase(Locale.ROOT).trim();
            keySpecified = true;
        }
        
        if (val == null || val.isEmpty()) {
            this.value = "";
            valueSpecified = false;
        }
        else {
            this.value = val.toLowerCase(Locale.ROOT).trim();
            valueSpecified = true;
        }
        
        String dn;
        if (keySpecified && valueSpecified) {
            dn = "Metadata " + key + "=" + value;
        }
        else if (keySpecified) {
            dn = "Metadata Key " + key;
        }
        else {
            dn = "Metadata Value " + value;
        }        
        this.displayName = dn;
    }        
    
    /**
     * Uses the same normalisation as the two-argument constructor, but takes the display name as
     * passed; fromName uses this form.
     */
    public MetadataPattern(String displayName, String key, String val) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        
        if (key == null || key.isEmpty()) {
            this.key = "";
            keySpecified = false;
        }
        else {
            // lowercase so match on EXIF and exif for example
            this.key = key.toLowerCase(Locale.ROOT).trim();
            keySpecified = true;
        }
        
        if (val == null || val.isEmpty()) {
            this.value = "";
            valueSpecified = false;
        }
        else {
            this.value = val.toLowerCase(Locale.ROOT).trim();
            valueSpecified = true;
        }
               
        this.displayName = displayName;
    }        
    
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }
    
    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    @Override
    public String redact(String match, char redactChar) {
        // Metadata matches are reported unchanged; no characters are replaced.
        return match;
    }

    @Override
    public boolean willCheckToken() {
        return true;
    }    
    
    @Override
    public String getName() {
        // Always writes ";" and "##", so an empty display name or key still parses in fromName.
        // For example, display "Exif", key "make" and value "canon" give the METADATA prefix
        // followed by "Exif;make##canon".
        return BuiltInPatternNames.METADATA.toString() + displayName + ";" + key + "##" + value;
    }
    
    public static MetadataPattern fromName(String name) {
        // Assumes name starts with the METADATA prefix and strips exactly that many characters.
        String parts = name.substring(BuiltInPatternNames.METADATA.toString().length());
        
        // could be just <key>##<value>, or;
        // <display name>;<key>##<value>
        String[] displayNameAndRest = parts.split(";");
        String displayName = "";
        // With an empty display name, getName still writes a leading ";". So ";make##canon" splits
        // into two parts and the display name becomes "".
        if (displayNameAndRest.length == 2) {
            displayName = displayNameAndRest[0];
            parts = displayNameAndRest[1];
        }
        
        // key is optional        
        if (parts.startsWith("##")) {
            String v = parts.substring(2);
            return new MetadataPattern(displayName, "", v);
        }
                
        // String.split drops trailing empty strings, so "make##" gives one part and is treated as
        // key only, the same as "make".
        String[] partsArr = parts.split("##");
        if (partsArr.length == 1) {
            return new MetadataPattern(displayName, partsArr[0], "");
        }
        
        return new MetadataPattern(displayName, partsArr[0], partsArr[1]);
    }
    
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        if (!displayName.isEmpty()) {
            return displayName;
        }
        return "Metadata pattern, matches keys or values or both, in file metadata";
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.METADATA;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }
    
    boolean keyOK = false;
    boolean valueOK = false;
    
    @Override
    public void checkMetadata(String name, String value) {    
        if (keySpecified) {
            // The entry name is split on ":" and then on "/", and each trimmed piece is compared
            // ignoring case. So key "make" matches "tiff:Make" or "Exif/Image/Make".
            String [] arr = name.split(":");
            boolean found = false;
            if (arr.length > 0) {
                for (String beforeMultiple : arr) {
                    String [] arr2 = beforeMultiple.split("/");
                    for (String s : arr2) {
                        if (s.trim().equalsIgnoreCase(key)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            keyOK = found;
        }
        else {
            // always ok if key not specified
            keyOK = true;
        }
        
        if (valueSpecified) {
            // Here value is the parameter, the entry's own value, split on ";" into alternatives.
            // Any one that equals the configured value, ignoring case and surrounding spaces, sets
            // valueOK; for example "Canon; Nikon" matches "canon".
            String [] arr = value.split(";");
            boolean found = false;
            if (arr.length > 0) {
                
                for (String part : arr) {
                    String partTrimmed = part.trim();
                    found = this.value.trim().equalsIgnoreCase(partTrimmed);
                    if (found) {
                        break;
                    }
                }                    
            }            
            valueOK = found;
        }
        else {
            // always ok if value not specified
            valueOK = true;
        }        
        
    }
    
    @Override
    public boolean isMetadataPattern() {
        return true;
    }
    
    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        // True only after a checkMetadata call whose entry passed both checks, and before
        // getResults has consumed it.
        return keyOK && valueOK;
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        if (keyOK && valueOK) {
            // Clearing the flags first means a second getResults call for the same entry returns
            // an empty list.
            keyOK = false;
            valueOK = false;
            
            String matchingText;
            if (keySpecified && valueSpecified) {
                // The reported text is the configured key and value, not the entry's own text, so
                // every hit for this pattern reads the same.
                matchingText = key + "=" + value;
            }
            else if (keySpecified) {
                matchingText = key;
            }
            else {
                matchingText = value;
            }
            
            PatternMatchResult res = new PatternMatchResult(getName(), displayName, 0, 
                    matchingText, Confidence.HIGH.ordinal());
            return Collections.singletonList(res);
        }
        return Collections.emptyList();
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }
    
    @Override
    protected Confidence checkToken(String term) {
        // Metadata is checked through checkMetadata; the per-term hooks throw if called.
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
