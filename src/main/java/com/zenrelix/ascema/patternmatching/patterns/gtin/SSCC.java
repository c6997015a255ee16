/*
 * Recognizes 18-digit shipping container codes by accepting any run of 18 to 22 characters from a
 * class of digits and separators, with HIGH confidence. Context defaults to the word "sscc" unless
 * the caller provides words. The private constructor passes an SSCCValidator and the GTIN group
 * name to StatelessPatternBase, which calls checkToken on candidate tokens and maybePart on
 * possible fragments.
 */
package com.zenrelix.ascema.patternmatching.patterns.gtin;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.SSCCValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SSCC extends StatelessPatternBase
{
    /**
     * One character class with a length range, so separators may fall anywhere. The range covers
     * 18 bare digits (18 characters) up to 18 digits with four separators (22 characters). Digit
     * count is not enforced, so 17 digits plus one space also fits.
     */
    private static final Pattern pattern = Pattern.compile("^[\\d[ \\-\\u2011\\u2212\\u2013\\u2014]?]{18,22}$");

    /**
     * Shared default context set, returned as-is by getDefaultContextWords.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static
    {
        contextWords.add("sscc");
        classifications.add("Global Trade Item Number");
    }

    public static SSCC build(PatternContextWords cw)
    {
        // Uses the shared "sscc" set unless the caller supplies words, which then replace it.
        Set<String> context = SSCC.contextWords;
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }

        return new SSCC(context);
    }

    private SSCC(Set<String> words)
    {
        super(new ContextWords(words), new SSCCValidator(), 4, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        return SSCC.contextWords;
    }

    @Override
    public Set<String> getTags()
    {
        return SSCC.classifications;
    }

    @Override
    protected Confidence checkToken(String term)
    {
        // Eighteen is the lower end of the regex length range, so shorter tokens skip the match.
        if (term.length() < 18)
        {
            return Confidence.NONE;
        }

        // Only characters and length are tested, and no checksum is computed here.
        if (pattern.matcher(term).matches())
        {
            return Confidence.HIGH;
        }

        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past)
    {
        // Digit-only terms may be fragments, and past is unused.
        return RegexHelpers.allDigits.matcher(term).matches();
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.SSCC.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "SSCC";
    }

    @Override
    public String getDescription()
    {
        return "18 digit Serial Shipping Container Code, validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }

}
