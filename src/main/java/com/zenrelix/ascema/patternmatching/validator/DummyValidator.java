package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * A dummy validator which always reports the search term valid.
 * </p>
 *
 */
public class DummyValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		// Any input passes, including an empty string.
		return true;
	}
}
