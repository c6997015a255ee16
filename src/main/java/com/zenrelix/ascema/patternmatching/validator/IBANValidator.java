/*
 * Validates an IBAN in three steps. The upper-cased first two characters must be a listed country
 * code, and the stripped length must equal that country's length. IBanVal then decides, and its
 * format exception is turned into false. The static helpers give other callers the same code and
 * length lookups.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;
import com.zenrelix.ascema.patternmatching.validator.iban.IBanVal;
import com.zenrelix.ascema.patternmatching.validator.iban.IbanFormatException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * <p>
 * Validates an IBAN string by its country code, the expected length for that
 * country and its checksum.
 * </p>
 */
public class IBANValidator implements IValidator {

	private static final HashSet<String> countryCodeHash;

	/**
	 * These two lists run in parallel: a country's length sits at the same index as its code.
	 */
	private static final List<String> countryCodes = Arrays.asList(IBANCodes.IBAN_COUNTRY_CODES);
	private static final List<Integer> ibanLengths = Arrays.asList(IBANCodes.IBAN_LENGTH);

	static {
		countryCodeHash = new HashSet<>(countryCodes);
	}

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		String withoutws = StringUtils.removeNonWordCharacters(term);
		String cc = StringUtils.toUpperCase(withoutws.substring(0, 2));

		if (!countryCodeHash.contains(cc)) {
			return false;
		}

		int length = ibanLengths.get(countryCodes.indexOf(cc));

		if (length != withoutws.length()) {
			return false;
		}

		try {
			return IBanVal.isValid(withoutws);
		} catch (IbanFormatException ex) {
			return false;
		}
	}

	public static boolean isCountryCode(String cc) {
		return countryCodeHash.contains(StringUtils.toUpperCase(cc));
	}

	/**
	 * Check isCountryCode first. An unknown code gives index -1, and the list lookup then throws.
	 */
	public static int correctLength(String cc) {
		return ibanLengths.get(countryCodes.indexOf(StringUtils.toUpperCase(cc)));
	}
}
