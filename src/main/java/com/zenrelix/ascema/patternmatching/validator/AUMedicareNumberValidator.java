/*
 * Checks the first nine characters after stripping non-word characters: the first digit must be
 * 2–6, and the ninth digit must equal the sum of the first eight, weighted 1, 3, 7, 9 repeating,
 * mod 10.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Australian Medicare Number
 */
public class AUMedicareNumberValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    // Longer input is allowed; characters after the ninth are never read.
    if (withoutws.length() < 9) return false;

    try {

      char[] chars = withoutws.toCharArray();

      // 1st digit - between 2-6
      int first = Character.getNumericValue(chars[0]);
      if (first < 2 || first > 6) return false;

      // add them all
      int sum = 0;
      int[] multipliers = {1, 3, 7, 9, 1, 3, 7, 9};
      for (int i = 0; i < 8; i++) {
        sum += Character.getNumericValue(chars[i]) * multipliers[i];
      }

      return (Character.getNumericValue(chars[8]) == sum % 10);
    } catch (NumberFormatException e) {
    }

    return false;
  }
}
