/*
 * Answers whether a code, uppercased, is an ISO 3166 two-letter or three-letter country code known
 * to the Java runtime; both sets are filled once when the class loads.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CountryCodes {
  private static final Set<String> twoLetterCountryCodes =
      new HashSet<>(Arrays.asList(Locale.getISOCountries()));
  private static final Set<String> threeLetterCountryCodes = new HashSet<>();

  static {
    for (String country : twoLetterCountryCodes) {
      // Each two-letter code becomes a region-only locale whose getISO3Country gives the matching
      // three-letter code.
      Locale locale = Locale.of("", country);
      threeLetterCountryCodes.add(locale.getISO3Country());
    }
  }

  static boolean isValidTwoCountryCode(String cc) {
    return twoLetterCountryCodes.contains(StringUtils.toUpperCase(cc));
  }

  static boolean isValidThreeCountryCode(String cc) {
    return threeLetterCountryCodes.contains(StringUtils.toUpperCase(cc));
  }
}
