/*
 * Accepts a nine-character routing number whose first two digits fall in 00–12, 21–32, 61–72 or
 * equal 80 and whose digits, weighted 3, 7, 1 repeating, sum to a multiple of ten.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * ABA Routing Transit Number
 */
public class ABAValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 9) return false;

    // prevalidation - first 2 digits between 0-12, 21-32, 61-72, 80
    String firstTwo = withoutws.substring(0, 2);
    try {
      int num = Integer.parseInt(firstTwo);
      if ((num > 12)
          && ((num < 21) || (num > 32))
          && ((num < 61) || (num > 72))
          && (num != 80)) return false;
    } catch (NumberFormatException e) {
      return false;
    }

    int[] multipliers = {3, 7, 1};
    // add digits
    int sum = 0;
    for (int i = 0; i < 9; i++) {
      int multiplier = multipliers[i % 3];
      char digit = withoutws.charAt(i);

      if (!Character.isDigit(digit)) return false;

      int num = Character.getNumericValue(digit);

      sum += num * multiplier;
    }

    // For 011000015 the weighted sum is 7+1+7+5 = 20, so the remainder is 0 and the number passes.
    int res = sum % 10;

    return res == 0;
  }
}
