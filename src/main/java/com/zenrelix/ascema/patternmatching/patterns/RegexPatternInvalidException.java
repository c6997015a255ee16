package com.zenrelix.ascema.patternmatching.patterns;

/**
 * Thrown when a user regex fails to compile, carrying the syntax error message.
 */
public class RegexPatternInvalidException extends Exception {

    private static final long serialVersionUID = 42L;

    /**
     * Constructs an instance of
     * <code>RegexPatternInvalidException</code> with the specified detail
     * message.
     *
     * @param localizedMessage the detail message.
     */
    public RegexPatternInvalidException(String localizedMessage) {
        super(localizedMessage);
    }
}
