/*
 * Flags tokens of exactly ten digits as HIGH confidence and hands each hit on to the
 * BGUcvValidator passed to StatelessPatternBase. The static factory chooses either the caller's
 * context words or the built-in default set, and the constructor gives those words, the validator
 * and the region code "BG" to the base class. maybePart accepts no fragment, so each token is
 * judged on its own.
 */
package com.zenrelix.ascema.patternmatching.patterns.bg;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.BGUcvValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BGUcv extends StatelessPatternBase {
    private static final long serialVersionUID = 1L;
    
    /**
     * Anchored at both ends, so the whole token must be ten digits with no separators:
     * "1234567890" matches, "123456-7890" does not.
     */
    private static final Pattern pattern = 
            Pattern.compile("^\\d{10}$");
    
    /**
     * Filled once in the static block and shared by every instance; getDefaultContextWords and
     * getTags return these same set objects.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();
    
    static {
        contextWords.add("EGN");
        contextWords.add("ЕГН");
        contextWords.add("Единен");
        contextWords.add("граждански");
        contextWords.add("номер");
        
        classifications.add("PII");
        classifications.add("Tax Identification Number");
        classifications.add("GDPR");
        classifications.add("National Identification Number");
    }
    
    /**
     * Uses cw's own words only when cw.isHasWords() is true, otherwise the static default set; cw
     * must not be null, since it is dereferenced at once.
     */
    public static BGUcv build(PatternContextWords cw) {
        Set<String> context = contextWords;
        if (cw.isHasWords())
            context = cw.getWords();
        
        return new BGUcv(context);
    }
    
    private BGUcv(Set<String> cw) {
        super(new ContextWords(cw), new BGUcvValidator(), 1, "BG");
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
        // Cheap rejection before running the regex; tokens longer than ten characters still reach
        // the matcher and fail its exact-length anchor.
        if (term.length() < 10)
            return Confidence.NONE;
        
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }
    
    @Override
    public String getName() {
        return BuiltInPatternNames.BG_UCN.toString();
    }
    
    @Override
    public String getDisplayName() {
        return "Bulgarian Unified Civil Number";
    }

    @Override
    public String getDescription() {
        return "Bulgarian  Unified  Civil  Number (ЕГН). Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
