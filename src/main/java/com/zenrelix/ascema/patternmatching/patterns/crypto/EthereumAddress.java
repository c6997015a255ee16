/*
 * Detects Ethereum addresses token by token. checkTok matches the token's original text against a
 * 0x-plus-40-hex regex and then runs EthereumAddressValidator. When both pass it returns a HIGH
 * TokenWithConfidence carrying a redacted copy; otherwise it returns null. checkToken always
 * returns NONE and maybePart always false, and willCheckToken reports true. build and the private
 * constructor supply the context words, the validator and the CRYPTO group to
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
import com.zenrelix.ascema.patternmatching.validator.crypto.EthereumAddressValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class EthereumAddress extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    // Ethereum Addresses
    private static final Pattern pattern = Pattern.compile("^(0x){1}[0-9a-fA-F]{40}$");
    private static final Set<String> classifications = new HashSet<>();

    static {
        classifications.add("Altcoin");
    }

    public static EthereumAddress build(PatternContextWords cw) {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords()) {
            context = cw.getWords();
        }

        return new EthereumAddress(context);
    }


    private EthereumAddress(Set<String> words) {
        super(
                new ContextWords(words),
                new EthereumAddressValidator(),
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
        // The original text is used, so a token with trailing punctuation such as a comma does not
        // match.
        String toCheck = tok.termWithOriginalCaseAndPunct;
        if (
                pattern.matcher(toCheck).matches()
                        && getValidator().validate(toCheck)
        ) {
            // HIGH here equals getDefaultConfidenceLevel; the third argument is the token text
            // passed through redact with 'X'.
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
        return BuiltInPatternNames.ETHEREUM.toString();
    }

    @Override
    public String getDisplayName() {
        return "Ethereum Address";
    }

    @Override
    public String getDescription() {
        return "An Ethereum Address";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
