/*
 * Accepts a term that is exactly nine characters once non-word characters are removed and that
 * passes the Luhn check in Checksums.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Canada Social Insurance Number
 */
public class CASinValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 9) return false;

    return Checksums.luhn(withoutws);
  }
}
