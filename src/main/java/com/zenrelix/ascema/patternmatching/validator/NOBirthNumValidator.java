/*
 * Checks an eleven-character number, stripped of non-word characters. The first two characters
 * must parse to at most 31 and the next two to at most 12. Two weighted modulo-11 check digits
 * follow; any parse failure returns false.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

public class NOBirthNumValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        String withoutws = StringUtils.removeNonWordCharacters(term);

        if (withoutws.length() != 11)
            return false;

		try {
			int dd = Integer.parseInt(withoutws.substring(0, 2));
			if (dd > 31) {
				return false;
			}
			int mm = Integer.parseInt(withoutws.substring(2, 4));
			if (mm > 12) {
				return false;
			}

			// The last two digits are checksums.
			char[] chars = withoutws.toCharArray();
			int sum = 0;
			int checksum1 = Character.getNumericValue(chars[9]);
			int checksum2 = Character.getNumericValue(chars[10]);

			int[] multipliers1 = {3, 7, 6, 1, 8, 9, 4, 5, 2};
			for (int i = 0; i < 9; i++) {
				sum += Character.getNumericValue(chars[i]) * multipliers1[i];
			}
			// With a sum of 100, the remainder is 1, so the expected digit is (11 - 1) % 11 = 10.
			int modded = sum % 11;
			// When the remainder is 0 the check digit is 0.
			modded = (11 - modded) % 11;
			if (modded != checksum1) {
				return false;
			}

			sum = 0;
			// The second weights cover the first check digit too, so both check digits must
			// already be in place.
			int[] multipliers2 = {5, 4, 3, 2, 7, 6, 5, 4, 3, 2};
			for (int i = 0; i < 10; i++) {
				sum += Character.getNumericValue(chars[i]) * multipliers2[i];
			}
			modded = sum % 11;
			modded = (11 - modded) % 11;
			return checksum2 == modded;
		} catch (NumberFormatException e) {
			return false;
		}
    }

}
