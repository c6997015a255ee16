package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * DEA Number. A DEA number consists of two letters followed by seven digits, where the last digit
 * is a check digit. The check digit must be the last digit of the sum of the first, third and
 * fifth digits added to two times the sum of the second, fourth and sixth digits.
 */

public class DEAValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    // Empty input throws here, and there is no length check before charAt(8).
    String first = StringUtils.toUpperCase(withoutws).substring(0, 1);
    // The nested classes form a union, so the first letter must be one of A-H, J-M, R-T, P, U or
    // X.
    if (!first.matches("[A-H[J-M[R-T]]PUX]")) return false;

    // get the checksum digit
    char checksum = withoutws.charAt(8);
    if (!Character.isDigit(checksum)) return false;

    int cSum = Character.getNumericValue(checksum);

    int oddsum = 0;
    int evensum = 0;
    // The six digits after the two letters are checked; the second letter is never examined.
    String number = withoutws.substring(2, 8);
    for (int i = 0; i < 6; i++) {
      char digit = number.charAt(i);

      if (!Character.isDigit(digit)) return false;

      int num = Character.getNumericValue(digit);
      if (i % 2 != 0) evensum += num;
      else oddsum += num;
    }

    evensum *= 2;
    evensum += oddsum;
    // Only the last digit of sum(1st,3rd,5th) + 2*sum(2nd,4th,6th) is compared, e.g. 9 + 2*12 = 33
    // requires a check digit of 3.
    evensum = evensum % 10;

    return (evensum == cSum);
  }
}
