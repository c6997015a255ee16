/*
 * Recognizes an eight-digit trade item number, written as one run or as two groups of four around
 * a single optional separator, and returns HIGH confidence for that shape. build supplies the
 * caller's context words or an empty set. The private constructor passes them, with a
 * GTINValidator and the GTIN group name, to StatelessPatternBase, which calls checkToken and
 * maybePart.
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

// GTIN-8 = EAN-8
public class Gtin8 extends StatelessPatternBase
{
    /**
     * Matches "1234 5678", "1234-5678" (or with one of the listed dashes) and "12345678". Nine
     * digits, or a separator anywhere else, fail.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{4}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}$");

    private static final Set<String> classifications = new HashSet<>();

    static
    {
        classifications.add("Global Trade Item Number");
    }

    public static Gtin8 build(PatternContextWords cw)
    {
        Set<String> context = new HashSet<>();
        // Words from the caller replace the default entirely, and otherwise the context set stays
        // empty.
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }

        return new Gtin8(context);
    }

    private Gtin8(Set<String> words)
    {
        super(new ContextWords(words), new GTINValidator(), 2, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        // Returns a new empty set per call, because this pattern has no default context words.
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags()
    {
        // Returns the shared static set itself, so all instances report the same tags.
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term)
    {
        // Eight characters is the shortest possible match, so shorter tokens skip the regex.
        if (term.length() < 8)
        {
            return Confidence.NONE;
        }
        // Only the shape is checked here, and no checksum is computed in this method.
        if (pattern.matcher(term).matches())
        {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past)
    {
        // Digit-only terms may be pieces of the number, such as each half of "1234 5678". past is
        // ignored.
        return RegexHelpers.allDigits.matcher(term).matches();
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.GTIN8.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "GTIN-8";
    }

    @Override
    public String getDescription()
    {
        return "8 digit Global Trade Item Number(EAN/UCC-8), validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }
}
