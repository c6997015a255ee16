/*
 * Checks a nine-character number by doubling every second of its first eight digits, folding
 * two-digit products to their digit sum, and comparing the ninth digit with (100 − sum) mod 10.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Austria
 */
public class ATTinValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 9) return false;

    try {

      char[] chars = withoutws.toCharArray();

      // add them all
      int sum = 0;
      int[] multipliers = {1, 2, 1, 2, 1, 2, 1, 2};
      for (int i = 0; i < 8; i++) {
        int num = Character.getNumericValue(chars[i]) * multipliers[i];
        if (num > 9) num = num / 10 + num % 10;
        sum += num;
      }

      // A sum of 23 gives 77 % 10 = 7, and a sum of 30 gives 0.
      int cs = (100 - sum) % 10;
      int checksum = Character.getNumericValue(chars[8]);
      return checksum == cs;
    } catch (NumberFormatException e) {
    }

    return false;
  }
}
