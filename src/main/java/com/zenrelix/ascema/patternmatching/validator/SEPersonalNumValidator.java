package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Checks a Swedish personal number with the Luhn algorithm. A 12-digit form has its century
 * dropped first.
 */
public class SEPersonalNumValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        String withoutws = StringUtils.removeNonWordCharacters(term);

        if (withoutws.length() == 12) { // eg. '19' at the front.
            // Removes the first two characters, whatever they are, leaving 10.
            withoutws = withoutws.substring(2);
        }
        if (withoutws.length() != 10)
            return false;

        try {
            char[] chars = withoutws.toCharArray();

            // The last of the 10 digits is a checksum.
            int sum = 0;
            int checksum = Character.getNumericValue(chars[9]);

            // Every alternate digit starting with the first one is doubled.
            // If there's a result greater than 9, each digit therein is added.
            // The sum of all 10 digits must then mod10 to zero.
            boolean alternate = true;
            for (int i = 0; i < 9; i++) {
                int n = Character.getNumericValue(chars[i]);

                if (alternate) {
                    n = n * 2;
                    // For a doubled value n of 10 to 18, (n%10)+1 equals the digit sum, so 16
                    // becomes 7.
                    if (n > 9) n = ((n % 10) + 1);
                }
                sum += n;

                alternate = !alternate;
            }

            sum = 10 - (sum % 10);
            // A sum ending in 0 requires a check digit of 0.
            if (sum == 10) sum = 0;

            return (checksum == sum);
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
