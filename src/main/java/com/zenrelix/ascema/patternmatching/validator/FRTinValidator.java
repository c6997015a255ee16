/*
 * Checks a thirteen-digit number whose first digit is at most 3. The first ten digits taken modulo
 * 511 must equal the number formed by the last three digits.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * <p>
 * A validator for French Tax identification numbers (numéro SPI).
 * </p>
 */
public class FRTinValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		String withoutws = StringUtils.removeNonWordCharacters(term);

		if (withoutws.length() != 13) {
			return false;
		}

		char[] chars = withoutws.toCharArray();

		if (Character.getNumericValue(chars[0]) > 3) {
			return false;
		}

		String first10 = withoutws.substring(0, 10);
		long l = Long.parseLong(first10);
		// The remainder is at most 510, so it fits the three trailing digits; a remainder of 42
		// matches the trailing digits 042.
		long val = l % 511;

		String cdStr = withoutws.substring(10);
		int checksum = Integer.parseInt(cdStr);

		if (val < 100) {
			return val == checksum;
		}

		if (val > 9) {
			return val == checksum;
		}

		return val == checksum / 100;
	}

}
