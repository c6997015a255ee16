package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * Validating class for IPv4 addresses, optionally in CIDR notation.
 * Also used by {@link IPNotLocalValidator}.
 * </p>
 */
public class IPv4AddressValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		return isValidInet4Address(term);
	}

	/**
	 * Checks if a string is a valid IPv4 address.
	 *
	 * @param term
	 *            The string to validate.
 	 * @return True if valid.
	 */
	static boolean isValidInet4Address(final String term) {
		// Check if input is in the CIDR style
		String[] parts = term.split("/");

		// At most one slash. The prefix length after it is not examined.
		if (parts.length > 2) {
			return false;
		}

		String inet4Address = parts[0];

		// Exactly four groups are required.
		String[] groups = inet4Address.split("\\.");

		if (groups == null || groups.length != 4) {
			return false;
		}

		for (String ipSegment : groups) {
			// A leading dot yields an empty group and fails. String.split drops trailing empty
			// groups.
			if (ipSegment == null || ipSegment.isEmpty()) {
				return false;
			}

			int iIpSegment;

			try {
				iIpSegment = Integer.parseInt(ipSegment);
			} catch (NumberFormatException nfe) { // a non-numeric ip-address
													// group
				return false;
			}

			// The upper bound per group is 255.
			if (iIpSegment > 255) { // the number is bigger than 255
				return false;
			}

			// Leading zeros such as "01" are rejected; "0" alone passes.
			if (ipSegment.length() > 1 && ipSegment.startsWith("0")) { // a
																		// number
																		// starts
																		// with
				// 0, fail validation
				return false;
			}
		}

		return true;
	}
}
