/*
 * Group label strings for special patterns, such as the crypto currency, credentials, GTIN and ICD
 * groups.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

//When grouping special patterns
public class SpecialPatternGroupNames {
    public static String GLOBAL="";
    public static String CUSTOM="Custom";
    public static String CRYPTO="Crypto Currency";
    public static String CREDENTIALS="Credentials";
    public static String GTIN="GTIN";
    public static String ICD="ICD";
}
