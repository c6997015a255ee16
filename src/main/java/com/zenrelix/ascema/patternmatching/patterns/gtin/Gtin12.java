/*
 * Recognizes a 12-digit trade item number, written as one digit run or split 1-5-5-1 by single
 * separators, and returns HIGH confidence for tokens of that shape. build chooses the context
 * words. The private constructor passes them, a GTINValidator and the GTIN group name to
 * StatelessPatternBase, which drives checkToken and maybePart. No context words are supplied by
 * default.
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

// GTIN-12 = UPC-12
public class Gtin12 extends StatelessPatternBase
{
    /**
     * Each optional separator is a space, hyphen, non-breaking hyphen, minus sign, en dash or em
     * dash, so "0 12345 67890 5" and "012345678905" both match.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{1}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{5}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{5}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}$");

    private static final Set<String> classifications = new HashSet<>();

    static
    {
        classifications.add("Global Trade Item Number");
    }

    public static Gtin12 build(PatternContextWords cw)
    {
        Set<String> context = new HashSet<>();
        // Words from the caller replace the default, and without them the pattern gets an empty
        // context set.
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }

        return new Gtin12(context);
    }

    private Gtin12(Set<String> words)
    {
        super(new ContextWords(words), new GTINValidator(), 4, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags()
    {
        // Returns the shared static set itself, so every instance reports the same tags.
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term)
    {
        // Twelve characters is the shortest possible match, so shorter tokens skip the regex.
        if (term.length() < 12)
        {
            return Confidence.NONE;
        }

        // Only the layout is tested here, and no checksum is computed in this method.
        if (pattern.matcher(term).matches())
        {
            return Confidence.HIGH;
        }

        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past)
    {
        // Any term that the shared allDigits pattern accepts may be a piece, whatever tokens are
        // in past.
        return RegexHelpers.allDigits.matcher(term).matches();
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.GTIN12.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "GTIN-12";
    }

    @Override
    public String getDescription()
    {
        return "12 digit Global Trade Item Number (UPC-12), validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }
}
