package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * A validating class for ISMNs. Simply weeds out all non-numerals and sends the
 * tocheck to the utility function for calculating ISMNs, except it runs gtin checksums.
 * </p>
 *
 */
public class ISMNValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		// Only 13-digit forms are accepted, with the GTIN check.
		String justNumbers = term.replaceAll("[\\D]", "");
		
		if (justNumbers.length() == 13) {
			return Checksums.gtin(justNumbers);
		}
		
		return false;
	}
}
