/*
 * Checks a passport zone given as one string with whitespace removed, so the second line starts at
 * index 44. The code reads fixed positions: a nine-character number, two six-character fields, a
 * sex marker and a fourteen-character personal field. Each of these has a check digit, and a final
 * composite digit covers them all. The input must be at least 88 characters long.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * A machine readable zone validator for passports.
 * </p>
 */
public class MRPassportZoneValidator implements IValidator {

	@Override
	public boolean validate(String term) {
		String withoutws = term.replaceAll("\\s", "");

		if (!withoutws.startsWith("p")) {
			return false;
		}

		String passportNumber = withoutws.substring(44, 53);
		char checksum = withoutws.charAt(53);

		if (!validatechecksum(passportNumber, checksum)) {
			return false;
		}

		String dob = withoutws.substring(57, 63);
		checksum = withoutws.charAt(63);

		if (!validatechecksum(dob, checksum)) {
			return false;
		}

		char sex = withoutws.charAt(64);

		if (sex != 'f' && sex != 'm' && sex != '<') {
			return false;
		}

		String expiry = withoutws.substring(65, 71);
		checksum = withoutws.charAt(71);

		if (!validatechecksum(expiry, checksum)) {
			return false;
		}

		String personalnum = withoutws.substring(72, 86);
		checksum = withoutws.charAt(86);

		if (!validatechecksum(personalnum, checksum)) {
			return false;
		}

		// The composite joins the number with its check digit (44-53) and the date of birth with
		// its digit (57-63). It also includes positions 65 to 86, which run from the expiry field
		// through the personal number's check digit.
		String finalstr =  withoutws.substring(44, 54) + withoutws.substring(57, 64) + withoutws.substring(65, 87);
		checksum = withoutws.charAt(87);

		if (!validatechecksum(finalstr, checksum)) {
			return false;
		}

		return true;
	}

	private boolean validatechecksum(String tocheck, char checksum) {
		int cSum;

		if (checksum == '<') {
			cSum = 0;
		} else if (Character.isDigit(checksum)) {
			cSum = Character.getNumericValue(checksum);
		} else {
			return false;
		}

		int[] multipliers = new int[] { 7, 3, 1 };

		int sum = 0;

		for (int i = 0; i < tocheck.length(); i++) {
			int multiplier = multipliers[i%3];
			sum += charToNum(tocheck.charAt(i)) * multiplier;
		}

		int res = sum % 10;

		return (res == cSum);
	}

	private int charToNum(char c) {
		
		if (c == '<') {
			return 0;
		}

		if (Character.isDigit(c)) {
			return Character.getNumericValue(c);
		}

		// 'a' maps to 10, 'b' to 11 and so on. '<' and digits are handled above.
		return (c - 'a') + 10;
	}
}
