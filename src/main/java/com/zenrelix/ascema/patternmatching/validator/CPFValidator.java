/*
 * Strips non-digits and accepts the number when both recomputed check digits match its tenth and
 * eleventh digits; digits beyond the eleventh are ignored.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * CPF / Brazil Tax
 */
public class CPFValidator implements IValidator {
  public boolean validate(String term) {
    int sum = 0;
    String value = getTrimNumbersFromData(term);

    // Expects eleven digits after stripping, and shorter input is rejected.
    if (value.length() < 11) return false;
    int firstCN = Integer.parseInt(value.substring(9, 10), 10);
    int secondCN = Integer.parseInt(value.substring(10, 11), 10);

    // For 52998224725 the first nine digits weighted 10 down to 2 sum to 295, and 2950 mod 11 = 2,
    // matching the tenth digit.
    for (int i = 1; i <= 9; i++) {
      sum += Integer.parseInt(value.substring(i - 1, i), 10) * (11 - i);
    }

    if (checkResult(sum, firstCN)) {
      sum = 0;
      // The second pass weights the first ten digits 11 down to 2; for the same number that is
      // 347, and 3470 mod 11 = 5.
      for (int i = 1; i <= 10; i++) {
        sum += Integer.parseInt(value.substring(i - 1, i), 10) * (12 - i);
      }
      return checkResult(sum, secondCN);
    } else {
      return false;
    }
  }

  private boolean checkResult(int sum, int cn) {
    var result = (sum * 10) % 11;

    if ((result == 10) || (result == 11)) result = 0;

    return (result == cn);
  }

  private String getTrimNumbersFromData(String term) {
    String regex = "";
    regex = "\\D";
    if (term != null) term = term.replaceAll(regex, "");
    return term;
  }
}
