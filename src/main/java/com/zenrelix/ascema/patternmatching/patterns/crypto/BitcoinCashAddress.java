/*
 * Detects Bitcoin Cash addresses by matching the term string in checkToken, which returns HIGH on
 * a regex match and NONE otherwise. Unlike the other crypto patterns here, it overrides neither
 * willCheckToken nor checkTok, and checkToken itself consults only the regex. build and the
 * private constructor wire the context words, a BitCoinCashAddrValidator and the CRYPTO group into
 * StatelessPatternBase. maxNumChars raises the length figure to 200.
 */
package com.zenrelix.ascema.patternmatching.patterns.crypto;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.crypto.BitCoinCashAddrValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class BitcoinCashAddress extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    // Newer base32 encoded format using BCH codes as checksum
    private static final Pattern pattern = Pattern.compile("^(.*:)?[qp]{1}[0-9a-z]{41,156}$");
    private static final Set<String> classifications = new HashSet<>();

    static {
        classifications.add("Altcoin");
    }

    public static BitcoinCashAddress build(PatternContextWords cw) {
        Set<String> context = new HashSet<>();
        if (cw.isHasWords()) {
            context = cw.getWords();
        }

        return new BitcoinCashAddress(context);
    }


    private BitcoinCashAddress(Set<String> words) {
        super(
                new ContextWords(words),
                new BitCoinCashAddrValidator(),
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
    protected Confidence checkToken(String term) {
        if (pattern.matcher(term).matches()) {
            return Confidence.HIGH;
        }

        return Confidence.NONE;
    }

    @Override
    public int maxNumChars() {
        return 200;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }


    @Override
    public String getName() {
        return BuiltInPatternNames.BITCOIN_CASH_ADDR.toString();
    }

    @Override
    public String getDisplayName() {
        return "Bitcoin Cash Address";
    }

    @Override
    public String getDescription() {
        return "A base32 encoded format using BCH codes as checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
