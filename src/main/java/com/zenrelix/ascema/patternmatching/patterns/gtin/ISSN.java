/*
 * Recognizes an eight-character serial number made of four digits, an optional separator, three
 * digits and a final digit or X, and returns it with HIGH confidence. Context defaults to the word
 * "issn" unless the caller supplies words. The private constructor passes an ISSNValidator and the
 * GTIN group name to StatelessPatternBase. maybePart restricts fragments to four-character groups,
 * matching the two halves of the number.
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

public class ISSN extends StatelessPatternBase
{
    /**
     * For example, "1234-567X", "1234 5679" and "12345679" match. A lowercase x is also accepted
     * as the last character.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{4}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}[0-9Xx]{1}$");

    /**
     * Default context words, returned as the same instance by getDefaultContextWords and used by
     * build when no words are given.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static
    {
        contextWords.add("issn");
        classifications.add("Global Trade Item Number");
    }

    public static ISSN build(PatternContextWords cw)
    {
        // Defaults to the shared "issn" set, and caller words replace it entirely.
        Set<String> context = ISSN.contextWords;
        if (cw.isHasWords())
        {
            context = cw.getWords();
        }

        return new ISSN(context);
    }

    private ISSN(Set<String> words)
    {
        super(new ContextWords(words), new ISSNValidator(), 2, 1, SpecialPatternGroupNames.GTIN);
    }

    @Override
    public Set<String> getDefaultContextWords()
    {
        return ISSN.contextWords;
    }

    @Override
    public Set<String> getTags()
    {
        return ISSN.classifications;
    }

    @Override
    protected Confidence checkToken(String term)
    {
        // Eight characters is the length of the bare form, so shorter tokens cannot match.
        if (term.length() < 8)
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
        // A term qualifies when it is four digits, or three digits followed by x or X. For
        // example, "1234" and "567X" pass while "12345" fails. The first clause is a narrower case
        // of the second, so the result does not depend on past.
        return (past.isEmpty() && term.length() == 4 && RegexHelpers.allDigits.matcher(term).matches())
            || (term.length() == 4 && RegexHelpers.allDigits.matcher(term).matches())
            || (term.length() == 4 && RegexHelpers.allDigits.matcher(term.substring(0, 3)).matches() && (term.endsWith("x") || term.endsWith("X")));
    }

    @Override
    public String getName()
    {
        return BuiltInPatternNames.ISSN.toString();
    }

    @Override
    public String getDisplayName()
    {
        return "ISSN";
    }

    @Override
    public String getDescription()
    {
        return "8 digit International Standard Serial Number, validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel()
    {
        return Confidence.HIGH;
    }
}
