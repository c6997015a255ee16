/*
 * Recognizes 13-digit music numbers that begin 979 then 0, in three digit groupings, and returns
 * HIGH confidence when any grouping fits. Context defaults to the word "ismn" unless the caller
 * provides words. The private constructor passes an ISSNValidator and the GTIN group name to
 * StatelessPatternBase, which calls checkToken on candidate tokens and maybePart on fragments.
 */
package com.zenrelix.ascema.patternmatching.patterns.gtin;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.ISSNValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ISMN extends StatelessPatternBase
{
    /**
     * Prefix 979 then 0, followed by 4 + 4 + 1 digits, for example "979-0-1234-5678-9". Every
     * separator is optional.
     */
    private static final Pattern pattern = Pattern.compile("979[ \\-\\u2011\\u2212\\u2013\\u2014]?0[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}$");
    /**
     * Same prefix, followed by 7 + 1 + 1 digits, for example "979-0-1234567-8-9".
     */
    private static final Pattern pattern2 = Pattern.compile("979[ \\-\\u2011\\u2212\\u2013\\u2014]?0[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{7}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}$");
    /**
     * Same prefix, followed by 3 + 5 + 1 digits, for example "979-0-123-45678-9". All three
     * layouts total 13 digits, so a bare "9790123456789" matches each one.
     */
    private static final Pattern pattern3 = Pattern.compile("979[ \\-\\u2011\\u2212\\u2013\\u2014]?0[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{5}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}$");

    /**
     * Default context words. build and getDefaultContextWords hand out this same set.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static
    {
        contextWords.add("ismn");
        classifications.add("Global Trade Item Number");
    }

    public static ISMN build(PatternContextWords cw)
    {
        // Uses the shared "ismn" set unless the caller supplies words, which then replace it.
        Set<String> context = ISMN.contextWords;
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }

        return new ISMN(context);
    }

    private ISMN(Set<String> words)
    {
        super(new ContextWords(words), new ISSNValidator(), 5, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        return ISMN.contextWords;
    }

    @Override
    public Set<String> getTags()
    {
        return ISMN.classifications;
    }

    @Override
    protected Confidence checkToken(String term)
    {
        // Thirteen characters is the shortest token any of the three layouts can match.
        if (term.length() < 13)
        {
            return Confidence.NONE;
        }

        // Only the 9790 prefix and the grouping are tested, and no checksum is computed here.
        if (pattern.matcher(term).matches() || pattern2.matcher(term).matches() || pattern3.matcher(term).matches())
        {
            return Confidence.HIGH;
        }

        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past)
    {
        // Digit-only terms such as "979" or "0" count as possible pieces, and past is ignored.
        return RegexHelpers.allDigits.matcher(term).matches();
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.ISMN.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "ISMN";
    }

    @Override
    public String getDescription()
    {
        return "13 digit International Standard Music Number, validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }
}
