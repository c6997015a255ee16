/*
 * Shared precompiled regexes for ASCII digit, letter and alphanumeric runs, plus a separator
 * character class.
 */
package com.zenrelix.ascema.patternmatching.internal;

import java.util.regex.Pattern;

public class RegexHelpers 
{
    public final static Pattern allDigits = Pattern.compile("[0-9]+");
    public final static Pattern allLetters = Pattern.compile("[a-zA-Z]+");
    public final static Pattern allAlphaNumeric = Pattern.compile("[a-zA-Z0-9]+");
    /**
     * Kept as a string, not a Pattern, so it can be placed inside larger expressions.
     */
    public final static String SPACE_OR_HYPHEN_GROUP = "[ \\-\\u2011\\u2212\\u2013\\u2014]";
}
