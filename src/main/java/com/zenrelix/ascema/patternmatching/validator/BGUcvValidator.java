/*
 * Validates a ten-character number by weighting its first nine digits 2, 4, 8, 5, 10, 9, 7, 3, 6,
 * taking the sum mod 11, and comparing the result with the tenth digit.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * UCV Validation
 */
public class BGUcvValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 10) return false;

    try {

      char[] chars = withoutws.toCharArray();

      // add them all
      int sum = 0;
      int[] multipliers = {2, 4, 8, 5, 10, 9, 7, 3, 6};
      for (int i = 0; i < 9; i++) {
        int num = Character.getNumericValue(chars[i]) * multipliers[i];
        sum += num;
      }

      int cs = sum % 11;
      // Remainder 10 maps to 0: a sum of 120 leaves 10, so the tenth digit must be 0.
      if (cs > 9) cs = 0;

      int checksum = Character.getNumericValue(chars[9]);
      return checksum == cs;
    } catch (NumberFormatException e) {
    }

    return false;
  }
}
