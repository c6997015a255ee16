/*
 * Accepts a nine-digit number when its first eight digits, weighted 9 down to 2, minus the ninth
 * digit sum to a multiple of 11; any non-digit rejects it.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * BSN / Dutch Social Security Number
 */
public class BSNValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 9) return false;

    char[] chars = withoutws.toCharArray();

    int sum = 0;
    for (int i = 0; i < 8; i++) {
      char digit = chars[i];
      if (!Character.isDigit(digit)) return false;
      int val = Character.getNumericValue(digit);
      sum += (9 - i) * val;
    }

    char digit = chars[8];
    if (!Character.isDigit(digit)) return false;
    int val = Character.getNumericValue(digit);
    // For 111222333 the weighted sum is 69, and minus 3 gives 66 = 6 × 11, so it passes.
    sum += -1 * val;

    return (sum % 11 == 0);
  }
}
