package com.zenrelix.ascema.patternmatching.validator.iban;

/**
 * A string that is not a well-formed BIC (ISO 9362).
 */
public class BicFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Bic puts the input, as given before upper-casing, into the message.
     */
    public BicFormatException(String message) {
        super(message);
    }
}
