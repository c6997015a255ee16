package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Checks a 9-digit Portuguese NIF with a weighted mod-11 control digit.
 */
public class PortugeseNIFValidator implements IValidator {

    // Portugal

    // The NIF has the format "123456789" where the last digit is a control-digit.
    @Override
    public boolean validate(String term) {
        // Get rid of all the non-words.
        String withoutws = StringUtils.removeNonWordCharacters(term);

        if (withoutws.length() != 9)
            return false;

        // (1.) First, we multiply each digit from left to right by the following values
        // respectively: 9, 8, 7, 6, 5, 4, 3, 2.
        // (2.) Next, we sum the result of the multiplications of the first 8 digits.
        // (3.) After that, we divide that result by 11.
        // (4.) The result of the division has its fractional part removed. The rest is
        // multiplied by 11.
        // (5.) Finally, the result of the last multiplication is subtracted by 11. The
        // last result is the control-digit of the NIF.
        // - If this number is greater than 9, it is substituted for 0 (zero).
        try {
			char[] chars = withoutws.toCharArray();
			int sum = 0;

			int[] multipliers = { 9, 8, 7, 6, 5, 4, 3, 2 };
			for (int i = 0; i < 8; i++) {
				int val = Character.getNumericValue(chars[i]) * multipliers[i];
				sum += val;
			}

			sum = sum % 11;
			sum = 11 - sum;

			// Remainders 0 and 1 give 11 and 10, and both map to a control digit of 0.
			if (sum > 9) {
				sum = 0;
			}

			int checksum = Character.getNumericValue(chars[8]);
			return checksum == sum;
		} catch (NumberFormatException e) {
			return false;
		}
    }

}
