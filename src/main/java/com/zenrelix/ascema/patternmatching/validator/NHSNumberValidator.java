package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * <p>
 * A validator for the social security number system used by the NHS of the united kingdom.
 * A number is simply 10 nums, the last one being a mod11-checker.
 * </p>
 */
public class NHSNumberValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		String allnum = StringUtils.removeNonWordCharacters(term);

		if (!allnum.matches("\\d+")
			|| allnum.length() != 10) {
			return false;
		}

		if (!validRange(allnum)) {
			return false;
		}

		int sum = 0;

		// Weights run from 10 down to 2 over the first nine digits.
		for (int pos = 1; pos < 10; pos++) {
			int digit = Character.getNumericValue(allnum.charAt(pos - 1));
			sum += digit * (11 - pos);
		}

		int rem = sum % 11;
		int check = 11 - rem;

		// A remainder of 0 means check digit 0.
		if (check == 11) {
			check = 0;
		}
		// A check of 10 cannot be written as one digit, so the number is invalid.
		if (check == 10) {
			return false;
		}

		int digit = Character.getNumericValue(allnum.charAt((9)));

		return (digit == check);
	}

	private boolean validRange(String allnum) {
		// Numbers starting with 999 or with 5 are rejected before the checksum.
		if (allnum.startsWith("999")) {
			return false;
		}

		if (allnum.startsWith("5")) {
			return false;
		}

		try {
			Long lon = Long.valueOf(allnum);
			// numbers inside this range are rejected
			if (lon < 17039360 || lon > 3112999999L) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}

	}
}
