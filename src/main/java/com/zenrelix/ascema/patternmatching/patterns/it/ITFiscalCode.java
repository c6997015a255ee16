/*
 * Recognises Italian fiscal codes. checkToken matches a whole token against the full layout, and
 * maybePart accepts the four pieces of a code split across tokens, in order. ITFiscalCodeValidator
 * is handed to the base class for the checksum. build uses caller-supplied context words in place
 * of the static defaults. The static sets are filled once at class load and shared.
 */
package com.zenrelix.ascema.patternmatching.patterns.it;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.ITFiscalCodeValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ITFiscalCode extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * Three letters, three letters, two digits, a month letter, two digits, then a letter, three
     * digits and a letter, with an optional separator between groups. Only lowercase letters
     * match, so "abcdef12a34b567c" matches and "ABCDEF12A34B567C" does not.
     */
    private static final Pattern pattern = Pattern.compile(
            "^[a-z]{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?[a-z]{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{2}[abcdehlmprst]\\d{2}[ \\-\\u2011\\u2212\\u2013\\u2014]?[a-z]\\d{3}[a-z]$" );

    private static final Set<String> contextWords = new HashSet<String>();

    private static final Set<String> classifications = new HashSet<String>();

    static {
        contextWords.add( "Fiscal Code" );
        contextWords.add( "Codice Fiscale" );
        contextWords.add( "CF" );
        contextWords.add( "ID Number" );
        contextWords.add( "personal number" );
        classifications.add( "PII" );
        classifications.add( "Tax Identification Number" );
        classifications.add( "GDPR" );
    }

    public static ITFiscalCode build( PatternContextWords cw ) {
        Set<String> context = contextWords;
        if ( cw.isHasWords() ) {
            context = cw.getWords();
        }
        return new ITFiscalCode( context );
    }

    private ITFiscalCode( Set<String> cw ) {
        super( new ContextWords( cw ), new ITFiscalCodeValidator(),4,"IT" );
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
        // Terms under 13 characters are dropped before the regex runs. A full code is 16
        // characters, so lengths 13 to 15 still reach the regex and fail there.
        if ( term.length() < 13 ) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher( term );
        if ( matcher.matches() ) {
            return Confidence.MEDIUM;
        }
        return Confidence.NONE;
    }


    @Override
    protected boolean maybePart( String term, List<String> past ) {
        // The piece index is the number of pieces already accepted. Indexes 0 and 1 take three
        // letters, index 2 takes the date part such as "12a34", and index 3 or later takes the
        // "b567c" form. String.matches compiles its regex on every call.
        if ( past.isEmpty() || past.size() == 1 ) {
            return RegexHelpers.allLetters.matcher( term ).matches() && term.length() == 3;
        }
        if ( past.size() == 2 ) {
            return term.matches( "\\d{2}[abcdehlmprst]\\d{2}" );
        }
        return term.matches( "[a-z]\\d{3}[a-z]" );
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.IT_FISCAL_CODE.toString();
    }

    @Override
    public String getDisplayName() {
        return "Codice Fiscale";
    }

    @Override
    public String getDescription() {
        return "Italian Fiscal Code. Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
