/*
 * Holds one reference TLSH hash for a file and records a result each time another hash falls close
 * enough to it. compareHash parses the reference lazily, measures the distance and maps it to a
 * confidence. Results pile up in a list exposed by getResults and hasResults. The text-oriented
 * members return empty or fixed values.
 */
package com.zenrelix.ascema.patternmatching.patterns.similar;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.trendmicro.tlsh.Tlsh;

import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compare hashes and get similar files
 *
 */
public class SimilarPattern implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    private final String displayName;
    private final String description;
    private final String name;
    private final String hash;
    /**
     * Transient, so neither collected results nor the parsed hash are persisted. Each close
     * comparison appends to results, and nothing here clears it.
     */
    @Transient
    private final List<PatternMatchResult> results = new ArrayList<>();
    @Transient
    private Tlsh tlsh = null;

    public SimilarPattern(String filePath, String hash) {
        // Joining path, the SIMILAR_FILE constant and the hash gives the same path with different
        // hashes distinct names.
        this.name = filePath + BuiltInPatternNames.SIMILAR_FILE.toString() + hash;
        this.hash = hash;
        this.displayName = "Files similar to: " + filePath;
        this.description = "Files similar to: " + filePath;
    }

    public SimilarPattern(String filePath, String hash, String displayName) {
        this.name = filePath + BuiltInPatternNames.SIMILAR_FILE.toString() + hash;
        this.hash = hash;
        this.displayName = displayName;
        this.description = "Files similar to: " + filePath;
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
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.SIMILAR_FILE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public String getCountryCode() {
        return "";
    }    
    
    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        // Returns the live list itself; ts is ignored.
        return results;
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        return !results.isEmpty();
    }

    @Override
    public void compareHash(String otherHash) {

        try {

            synchronized (this) {
                // Parses the reference once under the lock. If parsing throws, tlsh stays null and
                // the next call tries again.
                if (tlsh == null) {
                    tlsh = Tlsh.fromTlshStr(hash);
                }
            }

            Tlsh other = Tlsh.fromTlshStr(otherHash);
            Confidence conf = diffToConfidence(tlsh.totalDiff(other, true));

            if (!conf.equals(Confidence.NONE)) {
                // A hash comparison has no text position or matched text, so 0 and an empty string
                // are stored, and the confidence's enum ordinal is used as the score.
                PatternMatchResult res = new PatternMatchResult(this.getName(), this.getDisplayName(), 0, "", conf.ordinal());
                results.add(res);
            }
        } catch (IllegalArgumentException er) {
            // malformed hashes are ignored
        }
    }

    @Override
    public String redact(String match, char redactChar) {
        return match;
    }

    private Confidence diffToConfidence(int i) {
        // Distances 0 to 29 give HIGH, 30 to 69 MEDIUM and 70 to 100 LOW. For example, 25 gives
        // HIGH and 70 gives LOW, while 101 or a negative value gives NONE, which compareHash
        // discards.
        if (i < 0 || i > 100) {
            return Confidence.NONE;
        }

        if (i < 30) {
            return Confidence.HIGH;
        } else if (i < 70) {
            return Confidence.MEDIUM;
        }
        return Confidence.LOW;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.LOW;
    }

    @Override
    public boolean isByHashPattern() {
        return true;
    }

}
