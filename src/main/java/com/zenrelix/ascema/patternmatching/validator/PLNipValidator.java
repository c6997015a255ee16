package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Checks a 10-digit Polish NIP with a weighted mod-11 check digit in the last place.
 */
public class PLNipValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        String withoutws = StringUtils.removeNonWordCharacters(term);

        if (withoutws.length() != 10)
            return false;

        // 1 6
        // 2 5
        // 3 7
        // 4 2    Suma iloczynów przez 11 (modulo) daje cyfrę kontrola (w przypadku
        // 5 3    uzyskania reszty równej 10 (wyjątek) - numer nadawany jest po
        // 6 4    zmianie jednej z pierwszych 9 cyfr)
        // 7 5
        // 8 6
        // 9 7
        try {
			char[] chars = withoutws.toCharArray();
			int sum = 0;

			int[] multipliers = {6, 5, 7, 2, 3, 4, 5, 6, 7};
			for (int i = 0; i < 9; i++) {
				int val = Character.getNumericValue(chars[i]) * multipliers[i];
				sum += val;
			}

			sum = sum % 11;
			// A remainder of 10 has no single-digit check value, so the number is rejected
			// outright.
			if (sum == 10)
				return false;

			int checksum = Character.getNumericValue(chars[9]);
			return checksum == sum;
		} catch (NumberFormatException e) {
			return false;
		}
    }

}
