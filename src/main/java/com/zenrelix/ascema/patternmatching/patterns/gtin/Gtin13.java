/*
 * Recognizes a 13-digit trade item number, written as one digit run or split 1-6-6 by single
 * optional separators, and returns HIGH confidence for that shape. build supplies the caller's
 * context words or an empty set. The private constructor hands them, with a GTINValidator and the
 * GTIN group name, to StatelessPatternBase, which calls checkToken on candidate tokens and
 * maybePart on possible fragments.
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

public class Gtin13 extends StatelessPatternBase
{
    /**
     * The digits come as 1 + 6 + 6, so "1 234567 890128" and "1234567890128" match, while a
     * separator in any other position does not.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{1}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{6}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{6}$");

    private static final Set<String> classifications = new HashSet<>();

    static
    {
        classifications.add("Global Trade Item Number");
    }

    public static Gtin13 build(PatternContextWords cw)
    {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }
        return new Gtin13(context);
    }

    private Gtin13(Set<String> words)
    {
        // The two integer arguments differ from those of the other GTIN patterns and are
        // interpreted by the base.
        super(new ContextWords(words), new GTINValidator(), 3, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        // Returns a new empty set on each call, because this pattern has no default context words.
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
        // Tokens under 13 characters cannot hold 13 digits, so they are rejected without running
        // the regex.
        if (term.length() < 13)
        {
            return Confidence.NONE;
        }

        if (pattern.matcher(term).matches())
        {
            return Confidence.HIGH;
        }

        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past)
    {
        // Digit-only terms may be pieces of a longer number, and past is ignored.
        return RegexHelpers.allDigits.matcher(term).matches();
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.GTIN13.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "GTIN-13";
    }

    @Override
    public String getDescription()
    {
        return "13 digit Global Trade Item Number (EAN/UCC-13 or GLN), validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }
}
