/*
 * Recognizes ISBN-like tokens, meaning a run of 10 to 17 characters from a class of digits, x, X
 * and separators, and returns them with HIGH confidence. Unlike the GTIN patterns, it has a
 * default context word, "isbn", which is used when the caller gives none. It passes an
 * ISBNValidator and the GTIN group name to StatelessPatternBase, which calls checkToken and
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
import com.zenrelix.ascema.patternmatching.validator.ISBNValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ISBN extends StatelessPatternBase
{
    /**
     * The outer brackets form one character class, so digit and separator positions are not fixed.
     * A bare 10-digit ISBN (10 characters) and a 13-digit one with four hyphens (17 characters)
     * both fall in range, and x or X may appear at any position.
     */
    private static final Pattern pattern = Pattern.compile("^[\\dxX[ \\-\\u2011\\u2212\\u2013\\u2014]?]{10,17}$");

    /**
     * Default context words, shared by build and getDefaultContextWords. The same instance is
     * handed out each time.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static
    {
        contextWords.add("isbn");
        classifications.add("Global Trade Item Number");
    }

    public static ISBN build(PatternContextWords cw)
    {
        // Starts from the shared default set, so an instance built without caller words uses
        // "isbn" as its context.
        Set<String> context = ISBN.contextWords;
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }

        return new ISBN(context);
    }

    private ISBN(Set<String> words)
    {
        super(new ContextWords(words), new ISBNValidator(), 4, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        return ISBN.contextWords;
    }

    @Override
    public Set<String> getTags()
    {
        return ISBN.classifications;
    }

    @Override
    protected Confidence checkToken(String term)
    {
        // Ten is the lower bound of the regex's length range, so shorter tokens are dropped early.
        if (term.length() < 10)
        {
            return Confidence.NONE;
        }

        // Only the character set and length are tested, and no checksum is computed here.
        if (pattern.matcher(term).matches())
        {
            return Confidence.HIGH;
        }

        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past)
    {
        // Accepts digit-only terms and any term ending in x or X, such as a final "123X" group.
        // The rest of a term ending in x is not examined.
        return RegexHelpers.allDigits.matcher(term).matches() || term.endsWith("x") || term.endsWith("X");
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.ISBN.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "ISBN";
    }

    @Override
    public String getDescription()
    {
        return "10 or 13 digit International Standard Book Number, validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }
}
