/*
 * Strips every non-digit from the term and accepts it when the remaining digits pass the Luhn
 * check in Checksums.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * Credit Card ISO 7812
 */
public class CCValidator implements IValidator {
  public boolean validate(String term) {
    String justNumbers = term.replaceAll("\\D", "");
    return Checksums.luhn(justNumbers);
  }
}
