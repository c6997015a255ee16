/*
 * Recognises Icelandic kennitala numbers in text. checkToken accepts a whole ten-digit token, and
 * maybePart accepts the digit groups of a value split across tokens. The ISIdValidator handed to
 * the base class carries the checksum. Instances come only from build, which uses either
 * caller-supplied context words or the static defaults. The static sets are filled once at class
 * load and shared by all instances.
 */
package com.zenrelix.ascema.patternmatching.patterns.is;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.ISIdValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISIdNum extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * Six digits, then one optional separator (space, hyphen, non-breaking hyphen, minus sign, en
     * dash or em dash), then three digits, then a final 9 or 0. For example, 1201603389 and
     * 120160-3389 match, but 1201603381 does not.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{6}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}[90]$");

    private static final Set<String> contextWords = new HashSet<String>();

    private static final Set<String> classifications = new HashSet<String>();

    static {
        contextWords.add( "Kennitölur" );
        contextWords.add( "Kennitala" );
        contextWords.add( "ID" );
        contextWords.add( "ID Number" );
        contextWords.add( "personal number" );
        classifications.add( "PII" );
        classifications.add( "National Identification Number" );
    }

    public static ISIdNum build( PatternContextWords cw ) {
        Set<String> context = contextWords;
        if ( cw.isHasWords() ) {
            context = cw.getWords();
        }
        return new ISIdNum( context );
    }

    private ISIdNum( Set<String> cw ) {
        super( new ContextWords( cw ), new ISIdValidator(),2,"IS" );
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
    protected Confidence checkToken( String term ) {
        // Ten digits is the shortest form the regex can match, so shorter terms are rejected
        // without running it.
        if ( term.length() < 10 ) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher( term );
        if ( matcher.matches() ) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }


    @Override
    protected boolean maybePart( String term, List<String> past ) {
        // The split form is six digits followed by four, e.g. "120160" then "3389". Every piece
        // after the first must be exactly four digits.
        if ( past.isEmpty() ) {
            return RegexHelpers.allDigits.matcher( term ).matches() && term.length() == 6;
        }
        return RegexHelpers.allDigits.matcher( term ).matches() && term.length() == 4;
    }

    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.IS_ID_NUM.toString();
    }

    @Override
    public String getDisplayName() {
        return "Kennitala";
    }

    @Override
    public String getDescription() {
        return "Icelandic identification number ( kennitala ). Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }
}
