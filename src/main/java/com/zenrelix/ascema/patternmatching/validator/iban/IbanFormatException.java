package com.zenrelix.ascema.patternmatching.validator.iban;

/**
 * An IBAN that holds characters other than letters and digits or is too short to carry a country
 * code and check digits.
 */
public class IbanFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * IBanVal.isValid throws this. Wrong check digits give false rather than this exception.
     */
    public IbanFormatException(String message) {
        super(message);
    }
}
