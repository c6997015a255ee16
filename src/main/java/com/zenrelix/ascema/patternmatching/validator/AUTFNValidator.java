/*
 * Accepts a nine-character number when its digits, weighted 1, 4, 3, 7, 5, 8, 6, 9, 10, sum to a
 * multiple of 11; the last digit is weighted, not compared.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Australia Tax File Number
 */
public class AUTFNValidator implements IValidator {
  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 9) return false;

    try {

      char[] chars = withoutws.toCharArray();

      // add them all
      int sum = 0;
      int[] multipliers = {1, 4, 3, 7, 5, 8, 6, 9, 10};
      for (int i = 0; i < 9; i++) {
        sum += Character.getNumericValue(chars[i]) * multipliers[i];
      }

      // For 123456782 the sum is 253 = 23 × 11, so it passes.
      return (0 == sum % 11);
    } catch (NumberFormatException e) {
    }

    return false;
  }
}
