package com.zenrelix.ascema.patternmatching.validator;

/**
 * Checksum validations
 */
public class Checksums {

  /**
   * Luhn algorithm
   *
   * @param term a string of digits to check
   * @return true if Luhn algorithm validates the term
   */
  public static boolean luhn(String term) {
    try {
      char[] chars = term.toCharArray();

      int sum = 0;
      boolean alternate = false;
      // Doubles every second digit from the right, so the last digit is never doubled; an empty
      // string sums to 0 and passes.
      for (int i = chars.length - 1; i >= 0; i--) {
        int n = Character.getNumericValue(chars[i]);

        if (alternate) {
          n *= 2;
          // For doubled values 10 to 18, n % 10 + 1 equals the digit sum, e.g. 16 gives 7.
          if (n > 9) n = (n % 10) + 1;
        }
        sum += n;
        alternate = !alternate;
      }

      return (sum % 10 == 0);
    } catch (NumberFormatException e) {
    }

    return false;
  }

  /**
   * Global Trade Item Number check digit
   * @param term a string of digits to check
   * @return true if checksum validates the term
   */

  public static boolean gtin(String term) {
    int sumOdd = 0;
    int sumEven = 0;
    char[] chars = term.toCharArray();

    boolean alternate = true; // start with the digit before the check digit
    // Positions are counted right to left from the digit before the check digit, and that digit
    // takes weight 3.
    for (int i = chars.length - 2; i >= 0; i--) { // excludes last item in term
      int n = Character.getNumericValue(chars[i]);

      if (alternate) sumOdd += n;
      else sumEven += n;

      alternate = !alternate;
    }

    sumOdd *= 3;

    int sum = sumEven + sumOdd;
    // The outer % 10 maps a sum that is already a multiple of 10 to 0 and not to 10.
    int checksum = (10 - (sum % 10)) % 10;

    int last = Character.getNumericValue(chars[chars.length - 1]);

    return (checksum == last);
  }

  /*
   * International Standard Serial Number
   *
   * <p>Algorithm The ISSN is a eight-digit number, divided by a hyphen into two four-digit number.
   * The last digit, which may be zero, is a check digit; this is only to confirm the ISSN is
   * correct. The full ISSN can also be prefixed with the string ISSN. For calculation of the check
   * digit, only the first seven digits are used; both hyphen and the check digit (last digit) are
   * ignored.
   *
   * <p>Each of the first seven digits is multiplied by its 8-position. The resulting products are
   * summed. The sum modulo 11 is determined. If there is no remainder, the check digit is 0;
   * otherwise the remainder is subtracted from 11 to yield the check digit. If the check digit is
   * 10 then it is represented by X.
   *
   * @return if check digit matches
   */
  static boolean issn(String term) {

    char[] chars = term.toCharArray();

    int sum = 0;
    // Input must already be exactly the eight ISSN characters without the hyphen; shorter input
    // throws.
    for (int i = 0; i < 7; i++) {
      char digit = chars[i];

      if (!Character.isDigit(digit)) return false;

      int val = Character.getNumericValue(digit);

      sum += (8 - i) * val;
    }

    char lastDigitOrX = chars[7];

    int rem = sum % 11;
    if (rem == 0) return (lastDigitOrX == '0');

    int checksum = 11 - rem;
    if (checksum < 10) {
      if (!Character.isDigit(lastDigitOrX)) return false;

      return (Character.getNumericValue(lastDigitOrX) == checksum);
    } else {
      if ((lastDigitOrX != 'X') && (lastDigitOrX != 'x'))
        return false;

      return (checksum == 10);
    }
  }

  /*
   * ISBN 10
   */
  static boolean isbn(String term) {

    char[] chars = term.toCharArray();

    int sum = 0;
    for (int i = 0; i < 10; i++) {
      char digit = chars[i];

      if (!Character.isDigit(digit)) {
        if ((digit != 'x') && (digit != 'X')) return false;

        // An X counts as 10 with weight 1, whatever its position.
        sum += 10;
        continue;
      }

      int val = Character.getNumericValue(digit);

      sum += (10 - i) * val;
    }

    int rem = sum % 11;

    return (rem == 0);
  }
}
