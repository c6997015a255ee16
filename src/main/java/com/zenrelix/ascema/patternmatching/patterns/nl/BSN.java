/*
 * Recognises Dutch citizen service numbers (BSN). checkToken matches a nine-digit token, and
 * maybePart accepts the three-digit groups of a number split across tokens. BSNValidator is handed
 * to the base class for the checksum. build uses caller-supplied context words when present,
 * otherwise the static defaults, which are filled once at class load and shared by all instances.
 */
package com.zenrelix.ascema.patternmatching.patterns.nl;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.BSNValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BSN extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * Three groups of three digits, with at most one whitespace character between groups. Unlike
     * the other patterns here, hyphens and dashes are not accepted, so "123 456 789" matches and
     * "123-456-789" does not.
     */
    private static final Pattern pattern = Pattern.compile( "^\\d{3}\\s?\\d{3}\\s?\\d{3}$" );

    private static final Set<String> contextWords = new HashSet<String>();

    private static final Set<String> classifications = new HashSet<String>();

    static {
        contextWords.add( "BSN" );
        contextWords.add( "Personal Number" );
        contextWords.add( "Burgerservicenummer" );
        contextWords.add( "Netherlands" );
        contextWords.add( "Identification Number" );
        contextWords.add( "Service Number" );
        contextWords.add( "sofinummer" );
        contextWords.add( "sofi" );
        contextWords.add( "personalnummer" );
        classifications.add( "PII" );
        classifications.add( "Tax Identification Number" );
        classifications.add( "GDPR" );
        classifications.add( "National Identification Number" );
        classifications.add( "Social Security Number" );
    }

    /**
     * When cw has no words, the shared static defaults are used as is. Otherwise the caller's set
     * replaces them entirely rather than being merged with them.
     */
    public static BSN build( PatternContextWords cw ) {
        Set<String> context = contextWords;
        if ( cw.isHasWords() ) {
            context = cw.getWords();
        }
        return new BSN( context );
    }

    private BSN( Set<String> cw ) {
        super( new ContextWords( cw ), new BSNValidator(),3,"NL" );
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

        // Nine digits is the shortest possible match, so shorter terms skip the regex.
        if ( term.length() < 9 ) {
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
        // Every piece, whatever its position, must be exactly three digits, e.g. "123", "456",
        // "789". The past list is not consulted.
        return RegexHelpers.allDigits.matcher( term ).matches() && term.length() == 3;
    }


    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.NL_BSN.toString();
    }

    @Override
    public String getDisplayName() {
        return "Netherlands Burgerservicenummer";
    }

    @Override
    public String getDescription() {
        return "Netherlands Citizen Service Number (Burgerservicenummer, BSN). Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }
}
