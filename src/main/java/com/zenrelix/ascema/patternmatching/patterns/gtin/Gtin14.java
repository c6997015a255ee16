/*
 * Recognizes a 14-digit trade item number in two accepted digit groupings and returns HIGH
 * confidence when a token fits either. build supplies the caller's context words or an empty set.
 * The private constructor passes them, a GTINValidator and the GTIN group name to
 * StatelessPatternBase, which calls checkToken on candidate tokens and maybePart on fragments. No
 * default context words exist.
 */
package com.zenrelix.ascema.patternmatching.patterns.gtin;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.GTINValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class Gtin14 extends StatelessPatternBase
{
    /**
     * Layout 1-2-5-5-1, giving 14 digits, for example "1 01 23456 78901 2". Each separator is
     * optional and may be a space or one of the listed hyphen and dash characters.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{1}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{2}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{5}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{5}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}$");
    /**
     * Layout 2-11-1, for example "10 12345678901 2". It has no anchors, but matches() below still
     * requires the whole token to fit.
     */
    private static final Pattern pattern2 = Pattern.compile("\\d{2}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{11}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}");

    private static final Set<String> classifications = new HashSet<>();

    static
    {
        classifications.add("Global Trade Item Number");
    }

    public static Gtin14 build(PatternContextWords cw)
    {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }

        return new Gtin14(context);
    }

    private Gtin14(Set<String> words)
    {
        super(new ContextWords(words), new GTINValidator(), 5, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags()
    {
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term)
    {
        // Both layouts need at least 14 characters. A bare 14-digit token passes this check and
        // matches both patterns.
        if (term.length() < 14)
        {
            return Confidence.NONE;
        }

        // A token is accepted when either layout matches, and no checksum is computed here.
        if (pattern.matcher(term).matches() || pattern2.matcher(term).matches())
        {
            return Confidence.HIGH;
        }

        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past)
    {
        // Digit-only terms may be fragments, and past is not consulted.
        return RegexHelpers.allDigits.matcher(term).matches();
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.GTIN14.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "GTIN-14";
    }

    @Override
    public String getDescription()
    {
        return "14 digit Global Trade Item Number (ITF-14), validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }

}
