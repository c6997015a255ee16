/*
 * Accepts a ten-character term whose first two digits, read as a day, are at most 31 and whose
 * next two, read as a month, are at most 12.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

public class CHIValidator implements IValidator {
  public boolean validate(String term) {
    String withoutws = StringUtils.removeNonWordCharacters(term);
    if (withoutws.length() != 10) return false;
    try {

      // validate day
      int dd = Integer.parseInt(withoutws.substring(0, 2));
      if (dd > 31) return false;
      // validate month
      int mm = Integer.parseInt(withoutws.substring(2, 4));
      return (mm <= 12);

    } catch (NumberFormatException e) {
    }

    return false;
  }
}
