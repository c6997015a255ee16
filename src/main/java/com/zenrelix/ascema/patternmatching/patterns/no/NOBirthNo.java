/*
 * Recognises Norwegian birth numbers (fødselsnummer). checkToken matches an eleven-digit token,
 * and maybePart accepts the groups of a number split across tokens. NOBirthNumValidator is handed
 * to the base class for the checksum. build uses caller-supplied context words over the static
 * defaults, which are filled once at class load and shared by all instances.
 */
package com.zenrelix.ascema.patternmatching.patterns.no;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.NOBirthNumValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NOBirthNo extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    /**
     * Six digits, three digits and two digits, each gap allowing one optional space, hyphen,
     * non-breaking hyphen, minus sign, en dash or em dash. "01010112345", "010101 12345" and
     * "010101-123-45" all match.
     */
    private static final Pattern pattern = Pattern.compile(
            "^\\d{6}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{2}$" );

    private static final Set<String> contextWords = new HashSet<String>();
    private static final Set<String> classifications = new HashSet<String>();

    static {
        contextWords.add( "Fødselsnummer" );
        contextWords.add( "Fodselnr" );
        contextWords.add( "Identification" );
        contextWords.add( "Personnummer" );
        contextWords.add( "ID Number" );
        contextWords.add( "personal number" );
        classifications.add( "PII" );
        classifications.add( "Social Security Number" );
        classifications.add( "National Identification Number" );
        classifications.add( "GDPR" );
    }

    public static NOBirthNo build( PatternContextWords cw ) {
        Set<String> context = contextWords;
        if ( cw.isHasWords() ) {
            context = cw.getWords();
        }
        return new NOBirthNo( context );
    }
    private NOBirthNo( Set<String> cw ) {
        super( new ContextWords( cw ), new NOBirthNumValidator(),3,"NO" );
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
        // Eleven digits is the shortest match, so shorter terms skip the regex.
        if ( term.length() < 11 ) {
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
        // The first piece is six digits. The second is either three digits or the five-digit 3+2
        // run, so both "010101" "12345" and "010101" "123" "45" are accepted. Any third or later
        // piece must be two digits.
        if ( past.isEmpty() ) {
            return RegexHelpers.allDigits.matcher( term ).matches() && term.length() == 6;
        }
        if ( past.size() == 1 ) {
            return RegexHelpers.allDigits.matcher( term ).matches() && ( term.length() == 3 || term.length() == 5 );
        }
        return RegexHelpers.allDigits.matcher( term ).matches() && term.length() == 2;
    }

    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.NO_BIRTH_NUM.toString();
    }

    @Override
    public String getDisplayName() {
        return "Fødselsnummer";
    }

    @Override
    public String getDescription() {
        return "The Norwegian eleven digit Birth Number ( Fødselsnummer ). Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        // The default level MEDIUM is below the HIGH that checkToken returns for a regex match.
        return Confidence.MEDIUM;
    }
}
