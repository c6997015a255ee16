package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * <p>
 * A validator that verifies a danish CPR number.
 * </p>
 * <p>
 * This does not cover all possible values of terms that match the simple pattern. More specifically,
 * it does not check whether the day exists in the given month, e.g. the 31st of February.
 * </p>
 */
public class DKPinValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		// Only the day (first two digits, at most 31) and the month (next two, at most 12) are
		// checked. No checksum is computed over the remaining digits.
		String withoutws = StringUtils.removeNonWordCharacters(term);

		if (withoutws.length() != 10) {
			return false;
		}

		String firstTwo = withoutws.substring(0, 2);
		try {
			int num = Integer.parseInt(firstTwo);

			if (num > 31) {
				return false;
			}

			num = Integer.parseInt(withoutws.substring(2, 4));
			if (num <= 12) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			// Non-digits in the day or month part end here as invalid.
			return false;
		}
	}

}
