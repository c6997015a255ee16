/*
 * Detects Dash addresses by having checkTok test a token's original text against a fixed-length
 * regex and, if that passes, against DashAddressValidator. A hit yields a TokenWithConfidence at
 * HIGH with a copy passed through redact with 'X'; anything else yields null. checkToken always
 * returns NONE and maybePart always false, so checkTok is the only place a match is produced.
 * build supplies the context words and falls back to an empty set when cw has none.
 */
package com.zenrelix.ascema.patternmatching.patterns.crypto;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.crypto.DashAddressValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class DashAddress extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    // Dash Addresses
    private static final Pattern pattern = Pattern.compile("X[1-9A-HJ-NP-Za-km-z]{33}");
    /**
     * A shared static set with Altcoin as its only tag; getTags returns this same instance.
     */
    private static final Set<String> classifications = new HashSet<>();

    static {
        classifications.add("Altcoin");
    }

    public static DashAddress build(PatternContextWords cw) {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords()) {
            context = cw.getWords();
        }

        return new DashAddress(context);
    }


    private DashAddress(Set<String> words) {
        super(
                new ContextWords(words),
                new DashAddressValidator(),
                0,
                SpecialPatternGroupNames.CRYPTO
        );
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return classifications;
    }


    @Override
    public boolean willCheckToken() {
        return true;
    }

    @Override
    public TokenWithConfidence checkTok(
            Token tok, LinkedList<Token> lastNWords
    ) {
        // Tested with original case and punctuation, since the pattern is case-sensitive and a
        // token starting with a lowercase x does not match.
        String toCheck = tok.termWithOriginalCaseAndPunct;
        if (
                pattern.matcher(toCheck).matches()
                        && getValidator().validate(toCheck)
        ) {
            return new TokenWithConfidence(
                    tok, Confidence.HIGH, this.redact(toCheck, 'X')
            );
        }

        return null;
    }


    @Override
    protected Confidence checkToken(String term) {
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }


    @Override
    public String getName() {
        return BuiltInPatternNames.DASH.toString();
    }

    @Override
    public String getDisplayName() {
        return "Dash Address";
    }

    @Override
    public String getDescription() {
        return "A Dash Address";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
