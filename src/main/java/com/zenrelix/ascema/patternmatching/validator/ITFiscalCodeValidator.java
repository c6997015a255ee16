package com.zenrelix.ascema.patternmatching.validator;

import java.util.Locale;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * <p>
 * An italian fiscal code checker.
 * </p>
 */
public class ITFiscalCodeValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		// Letters are indexed from 'a', so input is converted to lower case.
		String withoutws = StringUtils.removeNonWordCharacters(term).toLowerCase(Locale.ROOT);

		if (withoutws.length() != 16) {
			return false;
		}

		try {
			char[] chars = withoutws.toCharArray();

			int sum = 0;

			for (int i = 0; i < 15; i++) {
				if (i % 2 == 0) { // even index is an odd position, counting from one
					sum += getOddValue(chars[i]);
				} else {
					sum += getEvenValue(chars[i]);
				}
			}

			// The value 0..25 maps to the check letter 'a'..'z'.
			sum = sum % 26;

			char checksumchar = chars[15];
			int checksum = checksumchar - 'a';

			return sum == checksum;

		} catch (NumberFormatException e) {
			return false;
		}
	}

	int getOddValue(char c) {
		// The digits 0..9 use the same values as the letters 'a'..'j'.
		int[] numerals = new int[] { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21 };

		int[] letters = new int[] { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4,
									18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25,
									24, 23 };
		if (Character.isDigit(c)) {
			return numerals[Character.getNumericValue(c)];
		} else {
			return letters[c - 'a'];
		}
	}

	int getEvenValue(char c) {
		if (Character.isDigit(c)) {
			return Character.getNumericValue(c);
		} else {
			return c - 'a';
		}
	}
}
