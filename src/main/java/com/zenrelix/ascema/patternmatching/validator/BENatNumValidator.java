/*
 * Checks an eleven-character number: the month field must not exceed 12 and the day field 31, and
 * the last two digits must equal 97 minus the first nine digits mod 97, computed as is and again
 * with a 2 prepended.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Belgium National Number
 */
public class BENatNumValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 11) return false;

    try {

      // validate month, day
      int month = Integer.parseInt(withoutws.substring(2, 4));
      if (month > 12) return false;
      int day = Integer.parseInt(withoutws.substring(4, 6));
      if (day > 31) return false;

      // get expected checksum
      int checksum = Integer.parseInt(withoutws.substring(9, 11));

      // get checksum from rest
      long first9 = Long.parseLong(withoutws.substring(0, 9));

      first9 %= 97L;
      // A remainder of 0 yields 97, which still fits in the two check digits.
      first9 = 97L - first9;
      if (checksum == first9) return true;

      // retry with a leading "2"
      first9 = Long.parseLong("2" + withoutws.substring(0, 9));

      first9 %= 97L;
      first9 = 97L - first9;

      return checksum == first9;
    } catch (NumberFormatException e) {
    }

    return false;
  }
}
