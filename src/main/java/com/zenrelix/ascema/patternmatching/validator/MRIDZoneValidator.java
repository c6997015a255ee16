/*
 * Checks an ID-card zone of three 30-character lines after whitespace is removed and the text is
 * lower-cased. Line one needs a document letter i, a or c, a known country code or xcc, and a
 * document-number check digit. Line two holds two six-character fields with check digits, a sex
 * marker and a composite digit. Line three may contain only letters and the filler '<'.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.util.Locale;

/**
 * <p>
 * Machine readable zone validator for ID cards (three lines of 30 characters).
 * </p>
 */
public class MRIDZoneValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		String withoutws = term.replaceAll("\\s", "").toLowerCase(Locale.ROOT);

		// first line, 30 chars
		String firstLine =  withoutws.substring(0, 30);

		if (!(firstLine.startsWith("i") || firstLine.startsWith("a") || firstLine.startsWith("c"))) {
			return false;
		}

		String cc = firstLine.substring(2, 5);

		if (!(CountryCodes.isValidThreeCountryCode(cc) || cc.equals("xcc"))) { // known three-letter country codes or xcc
			return false;
		}

		String toCheck = firstLine.substring(5, 14);
		char checksum = firstLine.charAt(14);

		if (!validatechecksum(toCheck, checksum)) {
			return false;
		}

		String secondLine = withoutws.substring(30, 60);

		toCheck = secondLine.substring(0, 6);
		checksum = secondLine.charAt(6);

		if (!validatechecksum(toCheck, checksum)) {
			return false;
		}

		if (!secondLine.substring(7, 8).matches("[mf<]")) {
			return false;
		}

		toCheck = secondLine.substring(8, 14);
		checksum = secondLine.charAt(14);

		if (!validatechecksum(toCheck, checksum)) {
			return false;
		}

		// The composite covers line one from position 5 to its end. It also covers each
		// six-character field of line two with its check digit, and positions 18 to 28 of line
		// two.
		toCheck = firstLine.substring(5, 30) + secondLine.substring(0, 7) + secondLine.substring(8, 15) + secondLine.substring(18, 29);
		checksum = secondLine.charAt(29);

		if (!validatechecksum(toCheck, checksum)) {
			return false;
		}

		String thirdLine = withoutws.substring(60, 90);

		return thirdLine.matches("[a-z[<]]{30}"); // letters plus filler only
	}

	/**
	 * This is a weighted sum taken mod 10, with weights 7, 3, 1 repeating. For "12" the sum is 1*7
	 * + 2*3 = 13, so the expected digit is 3. A '<' check character counts as 0.
	 */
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

		// This relies on the earlier lower-casing: 'a' becomes 10 and 'z' becomes 35.
		return (c - 'a') + 10;
	}
}
