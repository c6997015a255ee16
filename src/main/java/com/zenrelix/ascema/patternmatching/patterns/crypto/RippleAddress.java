/*
 * Detects Ripple addresses in either the X-address or the classic r form. checkTok tests a token's
 * original text against a two-branch regex and then against RippleAddressValidator, returning a
 * HIGH TokenWithConfidence with a copy redacted using 'X', or null. willCheckToken reports true,
 * while checkToken always returns NONE and maybePart always false. build and the private
 * constructor pass the context words, the validator and the CRYPTO group to StatelessPatternBase.
 */
package com.zenrelix.ascema.patternmatching.patterns.crypto;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.crypto.RippleAddressValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class RippleAddress extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    // Ripple Addresses - X-address or classic format
    private static final Pattern pattern = Pattern.compile("^(?:X[a-km-zA-HJ-NP-Z1-9]{26,48}|r[0-9a-zA-Z]{25,35})$");

    private static final Set<String> classifications = new HashSet<>();

    static {
        classifications.add("Altcoin");
    }

    public static RippleAddress build(PatternContextWords cw) {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords()) {
            context = cw.getWords();
        }

        return new RippleAddress(context);
    }


    private RippleAddress(Set<String> words) {
        super(
                new ContextWords(words),
                new RippleAddressValidator(),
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
        // Original case matters: a token starting with a capital R or a lowercase x matches
        // neither branch.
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
        return BuiltInPatternNames.RIPPLE.toString();
    }

    @Override
    public String getDisplayName() {
        return "Ripple Address";
    }

    @Override
    public String getDescription() {
        return "A Ripple address using classic or X-address format";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
