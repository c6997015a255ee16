package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * A validating class for ISSNs. Simply weeds out all non-numerals except X and sends the
 * tocheck to the utility function for calculating ISSNs.
 * </p>
 */
public class ISSNValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		// X is kept because it can be the ISSN check character.
		String justNumbers = term.replaceAll("[\\D&&[^xX]]", "");

		// Thirteen or more characters go to the GTIN check; exactly eight go to the ISSN check.
		if (justNumbers.length() >= 13) {
			// extended forms of 13 or more digits are checked as GTINs
			return Checksums.gtin(justNumbers);
		} else if (justNumbers.length() == 8) {
			return Checksums.issn(justNumbers);
		} else {
			return false;
		}
	}
}
