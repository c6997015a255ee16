/*
 * Detects Litecoin addresses in both the L/M legacy form and the ltc-prefixed form. checkTok
 * matches the token's original text against one regex, then runs LiteCoinAddressValidator, and
 * returns a HIGH TokenWithConfidence with a copy redacted using 'X', or null. checkToken always
 * answers NONE and maybePart always false, with willCheckToken reporting true. build and the
 * private constructor feed the context words, the validator and the CRYPTO group into
 * StatelessPatternBase.
 */
package com.zenrelix.ascema.patternmatching.patterns.crypto;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.crypto.LiteCoinAddressValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class LiteCoinAddress extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    // LTC Addresses (L / M) or ltc-prefixed SegWit
    private static final Pattern pattern = Pattern.compile("^(?:[LM]{1}[a-km-zA-HJ-NP-Z1-9]{26,33}|ltc[a-z0-9]{39,60})$");
    /**
     * A shared static set holding only Altcoin; getTags gives every caller this same instance.
     */
    private static final Set<String> classifications = new HashSet<>();

    static {
        classifications.add("Altcoin");
    }

    public static LiteCoinAddress build(PatternContextWords cw) {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords()) {
            context = cw.getWords();
        }

        return new LiteCoinAddress(context);
    }


    private LiteCoinAddress(Set<String> words) {
        super(
                new ContextWords(words),
                new LiteCoinAddressValidator(),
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
        String toCheck = tok.termWithOriginalCaseAndPunct;
        // Legacy tokens are 27 to 34 characters (1 + 26..33), prefixed ones 42 to 63 (3 + 39..60);
        // the validator runs only on those.
        if (
                pattern.matcher(toCheck).matches()
                        && getValidator().validate(toCheck)
        ) {
            return new TokenWithConfidence(
                    tok, Confidence.HIGH, this.redact(toCheck, 'X')
            );
        }

        // Null signals no match, and it is also the result when the regex passes but the validator
        // rejects the token.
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
        return BuiltInPatternNames.LITECOIN.toString();
    }

    @Override
    public String getDisplayName() {
        return "Litecoin Address";
    }

    @Override
    public String getDescription() {
        return "An Litecoin Address in P2PKH, P2SH or SegWit format";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
