/*
 * Detects Dogecoin addresses in single tokens. checkTok first checks the token's original text
 * against a 34-character regex, then asks DogeCoinAddressValidator, and returns a HIGH
 * TokenWithConfidence holding a copy redacted with 'X', or null. willCheckToken reports true,
 * while checkToken always gives NONE and maybePart always false, so no match comes from those.
 * build and the private constructor pass the context words, the validator and the CRYPTO group to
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
import com.zenrelix.ascema.patternmatching.validator.crypto.DogeCoinAddressValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class DogeCoinAddress extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    // Dogecoin Addresses
    private static final Pattern pattern = Pattern.compile("D{1}[5-9A-HJ-NP-U]{1}[1-9A-HJ-NP-Za-km-z]{32}");
    private static final Set<String> classifications = new HashSet<>();

    static {
        classifications.add("Altcoin");
    }

    public static DogeCoinAddress build(PatternContextWords cw) {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords()) {
            context = cw.getWords();
        }

        // Only the words from cw are taken. With no words the pattern gets an empty set, and
        // getDefaultContextWords likewise adds none.
        return new DogeCoinAddress(context);
    }


    private DogeCoinAddress(Set<String> words) {
        super(
                new ContextWords(words),
                new DogeCoinAddressValidator(),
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
        // The short-circuit && keeps the validator from running on tokens the regex has already
        // rejected.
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
        return BuiltInPatternNames.DOGECOIN.toString();
    }

    @Override
    public String getDisplayName() {
        return "Doge Coin Address";
    }

    @Override
    public String getDescription() {
        return "A Doge Coin Address";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
