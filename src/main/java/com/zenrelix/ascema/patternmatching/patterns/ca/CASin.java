/*
 * Scores nine-digit numbers in three groups of three at HIGH confidence and hands them to
 * CASinValidator through StatelessPatternBase with region "CA". The groups may be joined directly
 * or split by a space, a hyphen or one of several Unicode dash characters. maybePart accepts
 * three-digit tokens, which is the size of one group. The build factory supplies either the
 * caller's context words or the static defaults.
 */
package com.zenrelix.ascema.patternmatching.patterns.ca;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.CASinValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CASin extends StatelessPatternBase {
    private static final long serialVersionUID = 1L;

    /**
     * Each optional separator is a space, ASCII hyphen, non-breaking hyphen (U+2011), minus sign
     * (U+2212), en dash (U+2013) or em dash (U+2014); "123 456 789", "123-456-789" and "123456789"
     * all match.
     */
    private static final Pattern pattern = 
            Pattern.compile("^\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}$");
    
    /**
     * Filled once in the static block and shared by every instance; the getters return these same
     * sets.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();
    
    static {
        contextWords.add("sin");
        contextWords.add("social insurance");
        contextWords.add("numero d'assurance sociale");
        contextWords.add("sins");
        contextWords.add("ssn");
        contextWords.add("ssns");
        contextWords.add("numero d'assurance social");
        
        classifications.add("PII");
        classifications.add("Social Security Number");
    }

    /**
     * Uses cw's words only when cw.isHasWords() is true; cw must not be null.
     */
    public static CASin build(PatternContextWords cw) {
        Set<String> context = contextWords;
        if (cw.isHasWords())
            context = cw.getWords();
        
        return new CASin(context);
    }
    
    private CASin(Set<String> cw) {
        super(new ContextWords(cw), new CASinValidator(), 3, "CA");
    }
    
    @Override
    public Set<String> getDefaultContextWords() {
        return contextWords;
    }
    
    @Override
    public Set<String> getTags() {
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term) {
        // Nine characters is the shortest possible match, for the unseparated form, so shorter
        // tokens are rejected before the regex runs.
        if (term.length() < 9)
            return Confidence.NONE;
        
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        // Only tokens of exactly three characters that also satisfy RegexHelpers.allDigits pass,
        // such as "123"; "1234" and "12a" fail.
        return RegexHelpers.allDigits.matcher(term).matches() && term.length() == 3;
    }

    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.CA_SIN.toString();
    }   
    
    @Override
    public String getDisplayName() {
        return "Canada Social Insurance Number";
    }

    @Override
    public String getDescription() {
        return "Canadian social insurance number. Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
