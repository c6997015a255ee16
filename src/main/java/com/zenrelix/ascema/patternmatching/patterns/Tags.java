/*
 * Holds the string constants that patterns use as classification tags; getTags puts them into its
 * set, as MacAddr does with PII and Swift with BANKING.
 */
package com.zenrelix.ascema.patternmatching.patterns;

public class Tags {
    
    public static final String NONE = "None";
    public static final String PCI = "PCI";
    public static final String PII = "PII";
    public static final String HIPAA = "HIPAA";
    public static final String GDPR = "GDPR";
    
    /**
     * These values are readable labels, not short codes, and are returned as the tag text itself,
     * so renaming one changes what every pattern using it reports.
     */
    public static final String HEALTH = "Health Service Number";
    public static final String SSN = "Social Security Number";
    public static final String TIN = "Tax Identification Number";
    public static final String BANKING = "Banking Number";
    public static final String DRIVING = "Driving Licence Number";
    public static final String PASSPORT_NUM = "Passport Number";
    public static final String NATIONAL_ID_NUMBER = "National Identification Number";
    
    public static final String CREDENTIAL = "Credential";
    
    public static final String CRYPTO = "Altcoin";
    
    public static final String GTIN = "Global Trade Item Number";

}
