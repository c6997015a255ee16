/*
 * Detects Bitcoin addresses by testing each token's original text against one regex and then
 * against a BitcoinAddressValidator. build picks the context words, and the private constructor
 * hands them, with the validator and the CRYPTO group, to StatelessPatternBase. checkTok does the
 * matching and returns HIGH confidence with a redacted copy, or null on any miss. willCheckToken
 * reports true, while checkToken always answers NONE and maybePart always false, so checkTok is
 * the only method here that yields a match.
 */
package com.zenrelix.ascema.patternmatching.patterns.crypto;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.crypto.BitcoinAddressValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class BitcoinAddress extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    // Bitcoin address format using legacy P2PKH or P2SH format
    // +
    // Segwit Addresses
    private static final Pattern pattern = Pattern.compile("^(?:[13]{1}[a-km-zA-HJ-NP-Z1-9]{26,33}|bc1[a-z0-9]{39,59})$");
    /**
     * One shared static set whose only entry is Altcoin; getTags hands this same instance to every
     * caller.
     */
    private static final Set<String> classifications = new HashSet<>();

    static {
        classifications.add("Altcoin");
    }

    /**
     * When cw has no words the pattern gets a fresh empty set; otherwise the set from cw is passed
     * on as it is.
     */
    public static BitcoinAddress build(PatternContextWords cw) {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords()) {
            context = cw.getWords();
        }

        return new BitcoinAddress(context);
    }


    private BitcoinAddress(Set<String> words) {
        super(
                new ContextWords(words),
                new BitcoinAddressValidator(),
                0,
                SpecialPatternGroupNames.CRYPTO
        );
    }

    @Override
    public boolean willCheckToken() {
        return true;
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
    public TokenWithConfidence checkTok(
            Token tok, LinkedList<Token> lastNWords
    ) {
        // Original case and punctuation are kept, and matches() needs the whole string to fit, so
        // a trailing comma or full stop makes the token fail.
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
        return BuiltInPatternNames.BITCOIN_ADDR.toString();
    }

    @Override
    public String getDisplayName() {
        return "Bitcoin Address";
    }

    @Override
    public String getDescription() {
        return "A Bitcoin address using legacy P2PKH or P2SH; or newer Segwit Address Format";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
