package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * A validating class for GTINs. Simply weeds out all non-numerals and sends the 
 * tocheck to the utility function for calculating GTINs.
 * </p>
 */
public class GTINValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		// Every non-digit is dropped, so letters and separators are ignored. Length is checked
		// only by Checksums.gtin.
		String justNumbers = term.replaceAll("\\D", "");
		
		return Checksums.gtin(justNumbers);
	}
}
