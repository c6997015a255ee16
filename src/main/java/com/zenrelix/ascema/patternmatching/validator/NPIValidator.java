package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * US National Provider Identifier: ten digits whose last is a Luhn check digit computed over the
 * card issuer prefix 80840 followed by the first nine digits.
 */
public class NPIValidator implements IValidator {

    private static final String CARD_ISSUER_PREFIX = "80840";

    @Override
    public boolean validate(String term) {
        String npi = StringUtils.removeNonWordCharacters(term);
        // Only ASCII digits are accepted, exactly ten of them.
        if (npi.length() != 10 || !npi.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return false;
        }
        // The prefix makes a 15-digit string whose last digit is the NPI check digit.
        return Checksums.luhn(CARD_ISSUER_PREFIX + npi);
    }
}
