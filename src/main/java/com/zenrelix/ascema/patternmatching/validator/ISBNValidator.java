package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * A validating class for ISBNs. Simply weeds out all non-numerals except X and sends the 
 * tocheck to the utility function for calculating ISBNs.
 * </p>
 *
 */
public class ISBNValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		// Digits and X are kept. Ten characters are checked as ISBN-10; 13 characters starting
		// 978/979 are checked as GTIN.
		String justNumbers = term.replaceAll("[\\D&&[^xX]]", "");
		
		if (justNumbers.length() == 10) {
			return Checksums.isbn(justNumbers);
		}
		
		if (justNumbers.length() == 13 && (justNumbers.startsWith("978") || (justNumbers.startsWith("979")))) {
			return Checksums.gtin(justNumbers);
		}
		
		return false;
	}
}
