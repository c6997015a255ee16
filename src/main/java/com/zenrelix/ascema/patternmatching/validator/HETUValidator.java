/*
 * Checks an eleven-character personal code after whitespace is removed. The day and month ranges
 * are checked first. The nine digits on either side of the separator at index 6 are then taken
 * modulo 31 and compared with the position of the final character in a 31-symbol table.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * <p>
 * A validator for Finnish HETU nrs.
 * </p>
 */
public class HETUValidator implements IValidator {

	/**
	 * The index in this string is the check value for remainders 0 to 30. A character that is not
	 * in the string gives -1, so it never matches.
	 */
	private static String alphabet = "0123456789ABCDEFHJKLMNPRSTUVWXY";

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		String withoutws = term.replaceAll("\\s", "");

		if (withoutws.length() != 11) {
			return false;
		}

		try {
			int dd = Integer.parseInt(withoutws.substring(0, 2));

			if (dd > 31) {
				return false;
			}

			int mm = Integer.parseInt(withoutws.substring(2, 4));

			if (mm > 12) {
				return false;
			}

			// date digits plus individual number, skipping the century sign
			String str = withoutws.substring(0, 6) + withoutws.substring(7, 10);

			char checksumChar = StringUtils.toUpperCase(withoutws).charAt(10);
			int checksum = alphabet.indexOf(checksumChar);

			long toCheck = Long.parseLong(str);
			toCheck = toCheck % 31;

			return checksum == toCheck;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
