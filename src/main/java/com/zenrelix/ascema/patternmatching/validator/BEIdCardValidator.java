package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Belgium ID Card
 */
public class BEIdCardValidator implements IValidator {

  public boolean validate(String term) {

    String withoutws = StringUtils.removeNonWordCharacters(term);

    if (withoutws.length() != 12) return false;

    try {

      // get expected checksum
      int checksum = Integer.parseInt(withoutws.substring(10, 12));

      // get checksum from rest
      long first10 = Long.parseLong(withoutws.substring(0, 10));

      // The last two digits must equal the first ten digits mod 97, and a remainder of 0 gives 97;
      // a long is used because ten digits can exceed the int range.
      first10 %= 97L;
      if (first10 == 0L) first10 = 97L;
      return (checksum == first10);
    } catch (NumberFormatException e) {
    }

    return false;
  }
}
