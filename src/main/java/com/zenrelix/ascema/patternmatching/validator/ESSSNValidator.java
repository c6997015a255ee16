package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

import java.math.BigInteger;

/**
 * <p>
 * A validator for spanish social security numbers.
 * The last two digits are a mod 97 checksum over the preceding digits.
 * </p>
 */
public class ESSSNValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {

		String withoutws = StringUtils.removeNonWordCharacters(term);

		if (withoutws.length() != 11 && withoutws.length() != 12) {
			return false;
		}

		try {
			long start = Long.parseLong(withoutws.substring(0, 2));
			long rest = Long.parseLong(withoutws.substring(2, withoutws.length() - 2));
			int checksum = Integer.parseInt(withoutws.substring(withoutws.length() - 2, withoutws.length()));

			BigInteger bi;

			// The prefix is scaled by 10^7 so the short middle part follows it. For example,
			// prefix 28 and rest 1234567 give 281234567.
			if (rest < 10000000) { // short numbers are placed after the two-digit prefix
				start *= 10000000;
				bi = BigInteger.valueOf(rest + start);
			} else {
				// Otherwise all digits except the two check digits are read as one number.
				bi = new BigInteger(withoutws.substring(0, withoutws.length() - 2));
			}

			// The remainder (0..96) must equal the last two digits.
			int rem = bi.mod(BigInteger.valueOf(97)).intValue();

			return rem == checksum;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
