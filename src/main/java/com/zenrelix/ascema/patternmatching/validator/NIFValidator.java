/*
 * Checks a nine-character identifier whose last character is a check value. Input is stripped of
 * non-word characters, lower-cased and left-padded with zeros. If it starts with a digit, or with
 * x, y or z (which stand for a leading 0, 1 or 2), the eight-digit number modulo 23 must index the
 * final letter in controlCodes. Any other leading character selects a weighted digit sum over
 * characters two to eight, checked against a final digit or letter.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NIFValidator implements IValidator {

	/**
	 * Control letters, indexed by the number modulo 23.
	 */
	private final String[] controlCodes = {"T", "R", "W", "A", "G", "M", "Y", "F", "P", "D", "X", "B", "N", "J", "Z", "S", "Q", "V", "H", "L", "C", "K", "E"};
	private final List<String> controlCodeList = Arrays.asList(controlCodes);

	@Override
	public boolean validate(String term) {

		// Get rid of all the non-words, and make sure we're lower case.
		String withoutws = term.replaceAll("\\W", "").toLowerCase(Locale.ROOT);

		// Pad out to 9 characters.
		while (withoutws.length() < 9) {
			// Input longer than nine characters is not cut, so only its first nine characters are
			// read.
			withoutws = "0" + withoutws;
		}

		char first = withoutws.charAt(0);

		String numToCheck = null;
		if (Character.isDigit(first)) {
			numToCheck = withoutws.substring(0, 8);
		} else if (first == 'x') {
			numToCheck = "0" + withoutws.substring(1, 8);
		} else if (first == 'y') {
			numToCheck = "1" + withoutws.substring(1, 8);
		} else if (first == 'z') {
			numToCheck = "2" + withoutws.substring(1, 8);
		}

		if (numToCheck != null) {
			String checksumChar = StringUtils.toUpperCase(withoutws.substring(8, 9));
			// The check character is compared upper-case; a character not in the list gives -1,
			// which no remainder matches.
			int checksum = controlCodeList.indexOf(checksumChar);

			try {
				long num = Long.parseLong(numToCheck);
				// For example, 12345678 % 23 is 14, which indexes "Z".
				num = num % 23;

				return checksum == num;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		char[] charsToCheck = withoutws.substring(1, 8).toCharArray();
		char checksumChar = StringUtils.toUpperCase(withoutws.substring(8, 9)).charAt(0);

		int sum = 0;

		for (int i = 0; i < 7; i++) {
			// Positions 0, 2, 4 and 6 are doubled, and their digits are added, so 7 gives 14,
			// which adds 1 + 4 = 5.
			if (i % 2 == 0) {
				// multiply by 2
				int num = Character.getNumericValue(charsToCheck[i]) * 2;
				while (num > 0) {
					sum += (num % 10);
					num = num / 10;
				}
			} else {
				sum += Character.getNumericValue(charsToCheck[i]);
			}
		}

		sum = sum % 10;
		if (sum != 0) {
			sum = 10 - sum;
		}

		if (Character.isDigit(checksumChar)) {
			return sum == Character.getNumericValue(checksumChar);
		}

		// It's a letter
		char finalc;
		if (sum == 0) {
			finalc = 'J';
		} else {
			// A sum of 7 gives 'G'.
			finalc = (char) ('A' + sum - 1);
		}

		return finalc == checksumChar;
	}
}
