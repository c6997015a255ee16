package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

public class UKTaxRefValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        // The length must be exactly 10, with no stripping, so separators cause a fail.
        if (term.length() != 10) return false;

        // The first digit is a checksum.
        char checksum = term.charAt(0);
        if (!Character.isDigit(checksum)) return false;
        int cSum = Character.getNumericValue(checksum);

        // The multiplier for character and that column is as follows:
        // 1 -> 6
        // 2 -> 7
        // 3 -> 8
        // 4 -> 9
        // 5 -> 10
        // 6 -> 5
        // 7 -> 4
        // 8 -> 3
        // 9 -> 2

        int sum = 0;
        for (int i = 1; i < 10; i++) {
            int multiplier;
            // Weights are 6 to 10 for positions 1 to 5, then 5 down to 2 for positions 6 to 9.
            if (i < 6) {
                multiplier = i + 5;
            } else {
                multiplier = 11 - i;
            }
            int val = Character.getNumericValue(term.charAt(i));

            sum += (val * multiplier);
        }

        // Mod 11
        int rem = sum % 11;

        // Checksum is 11 - remainder, with 10 and 11 reduced by 9 to a single digit.
        int differentChecksum = 11 - rem;
        if (differentChecksum > 9) differentChecksum -= 9;

        // Check.
        return cSum == differentChecksum;
    }

}
