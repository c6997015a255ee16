/*
 * Checks an eleven-character tax number after non-word characters are stripped. The first ten
 * characters must be digits and drive a chained mod 10 / mod 11 calculation. The result of that
 * calculation must equal the eleventh digit.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * <p>
 * Validates a German Steuerliche Identifikationsnummer according to modulo algorithms
 * used by Bundeszentralamt für Steuern.
 * </p>
 */
public class DETaxIdValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		String withoutws = StringUtils.removeNonWordCharacters(term);

		if (withoutws.length() != 11) {
			return false;
		}

		if (withoutws.charAt(0) == '0') {
			return false;
		}

		int sum = 0;
		// Carried from digit to digit. Because it starts at 10, a first digit of 1 gives sum
		// (1+10)%10 = 1 and then product 2.
		int product = 10;
		for (int i = 0; i < 10; i++) {
			char digit = withoutws.charAt(i);
			if (!Character.isDigit(digit)) {
				return false;
			}
			int num = Character.getNumericValue(digit);
			sum = (num + product) % 10;
			if (sum == 0) {
				sum = 10;
			}
			product = (sum * 2) % 11;
		}

		int checksum = 11 - product;

		// A final product of 1 would give 10, which is written as check digit 0.
		if (checksum == 10) {
			checksum = 0;
		}

		char digit = withoutws.charAt(10);
		int num = Character.getNumericValue(digit);

		return num == checksum;
	}
}
