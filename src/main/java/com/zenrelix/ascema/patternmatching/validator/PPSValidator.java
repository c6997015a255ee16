package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

// **  PPS Validation Service ***
//            Algorithm: d1*8 + d2*7 + d3*6 + d4*5 + d5*4 + d6*3 + d7*2 (+ 9 * value of an optional ninth letter) = n mod 23
//            The eighth character is the check letter, where 'a' = 1 ... 'w' = 0.

public class PPSValidator implements IValidator {

    /**
     * Accepts an 8- or 9-character Irish PPS number: seven digits, a check letter, and an optional
     * ninth letter.
     */
    @Override
    public boolean validate(String term) {
        String withoutws = StringUtils.removeNonWordCharacters(term);

        if (!(withoutws.length() == 8 || withoutws.length() == 9))
            return false;

        try {
            char[] chars = withoutws.toCharArray();

            int sum = 0;

            // For the first seven digits, the multiplier is (8 - column number).
            for (int i = 0; i < 7; i++) {
                // The weights run from 8 down to 2 across the first seven digits.
                sum += Character.getNumericValue(chars[i]) * (8 - i);
            }

            // Optional ninth letter: unless it's a 'w', add 9 times its letter value.
            if (chars.length == 9) {
                char last = chars[8];
                if (last != 'w') {
                    // Letter values start at 'a' = 1, so 'b' adds 18. The input is assumed
                    // lowercase, since an uppercase letter gives a negative value.
                    sum += 9 * ((last - 'a') + 1);
                }
            }

            sum = sum % 23;

            char checksumchar = chars[7];

            int checksum = (checksumchar - 'a') + 1;
            // 'w' has the value 23 and stands for remainder 0.
            if (checksum == 23) {
                checksum = 0;
            }

            return sum == checksum;

        } catch (NumberFormatException e) {
            return false;
        }
    }

}
