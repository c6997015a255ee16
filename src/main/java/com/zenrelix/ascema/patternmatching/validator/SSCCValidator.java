package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * Accepts exactly 18 digits after stripping non-digits, checked with the GTIN check digit.
 */
public class SSCCValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        // The SSCC is checked with the GTIN check digit.
        String justNumbers = term.replaceAll("[\\D]", "");
        if (justNumbers.length() == 18) {
            return Checksums.gtin(justNumbers);
        }
        return false;
    }

}
