package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 *
 * <p>
 * A validator that enforces the Icelandic Kennitala for a Individual via the accompying mod11
 * algorithm. Icelandic Kennitala is defined by Þjóðskrá, the national registry of iceland.
 * </p>
 */
public class ISIdValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		String withoutws = StringUtils.removeNonWordCharacters(term);

		if (withoutws.length() != 10) {
			return false;
		}

		try {
			int dd = Integer.parseInt(withoutws.substring(0, 2));

			// Day values up to 79 pass this check.
			if (dd > 79) {
				return false;
			}

			int mm = Integer.parseInt(withoutws.substring(2, 4));

			if (mm > 12) {
				return false;
			}

			// The check digit is at index 8. Index 9 is not used in the calculation.
			int checksum = Integer.parseInt(withoutws.substring(8, 9));
			// Weights for the first eight digits.
			int[] multipliers = new int[] { 3, 2, 7, 6, 5, 4, 3, 2 };

			int sum = 0;

			for (int i = 0; i < 8; i++) {
				int val = Integer.parseInt(withoutws.substring(i, i + 1));
				val *= multipliers[i];
				sum += val;
			}

			sum = sum % 11;
			// A remainder of 0 gives a check digit of 0.
			sum = (11 - sum) % 11;

			return checksum == sum;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
