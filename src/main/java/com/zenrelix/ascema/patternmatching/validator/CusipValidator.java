package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * CUSIP - 8 characters of issuer and issue data, optionally followed by a check digit.
 * Terms of 8 characters are accepted without a check digit.
 */
public class CusipValidator implements IValidator {

  private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ*@#";

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    // Eight characters are accepted without any content check.
    if (withoutws.length() == 8) return true;
    if (withoutws.length() != 9) return false;

    // get the checksum digit
    char checksum = withoutws.charAt(8);
    if (!Character.isDigit(checksum)) return false;

    int cSum = Character.getNumericValue(checksum);

    int sum = 0;
    char[] number = StringUtils.toUpperCase(withoutws).toCharArray();
    for (int i = 0; i < 8; i++) {
      char digit = number[i];
      int num = charToNum(digit);
      // Characters at odd indexes (the 2nd, 4th, …) are doubled before their digits are added,
      // e.g. 'C'=12 doubled to 24 becomes 6.
      if (i % 2 != 0) num *= 2;
      num = num % 10 + num / 10;
      sum += num;
    }

    sum = (10 - (sum % 10)) % 10;

    return (sum == cSum);
  }

  private int charToNum(char digit) {
    if (Character.isDigit(digit)) return Character.getNumericValue(digit);

    // Letters map to 10-35 and "*", "@", "#" to 36-38; any other character maps to 9.
    return alphabet.indexOf(digit) + 10;
  }
}
