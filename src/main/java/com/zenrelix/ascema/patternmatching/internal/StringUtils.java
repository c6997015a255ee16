package com.zenrelix.ascema.patternmatching.internal;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers shared by the patterns and validators.
 */
public final class StringUtils {

    private static final Pattern NON_WORD = Pattern.compile("\\W");

    private StringUtils() {
    }

    /**
     * Drops every character that is not a letter, digit or underscore, e.g. "GB82 WEST-1234"
     * gives "GB82WEST1234".
     */
    public static String removeNonWordCharacters(String s) {
        // Without UNICODE_CHARACTER_CLASS, \W is ASCII-only, so accented letters and non-ASCII
        // digits are dropped as well.
        return NON_WORD.matcher(s).replaceAll("");
    }

    /**
     * Upper-cases with the root locale, so the result does not depend on the default locale.
     */
    public static String toUpperCase(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    /**
     * Cuts the text to at most maxWidth characters, ending it with "..." when it was cut.
     */
    public static String abbreviate(String s, int maxWidth) {
        // Apache Commons Lang returns null for null and throws IllegalArgumentException when
        // maxWidth is below 4.
        return org.apache.commons.lang3.StringUtils.abbreviate(s, maxWidth);
    }

    /**
     * True when every decimal digit of the number is the same, e.g. 11111111111 or 0.
     */
    public static boolean allSameDigits(long num) {
        // Long.MIN_VALUE stays negative under Math.abs, so its leading '-' makes the result false.
        // Other negatives test their digits, e.g. -777 is true.
        String digits = Long.toString(Math.abs(num));
        for (int i = 1; i < digits.length(); i++) {
            if (digits.charAt(i) != digits.charAt(0)) {
                return false;
            }
        }
        return true;
    }
}
