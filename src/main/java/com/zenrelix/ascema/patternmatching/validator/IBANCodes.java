/*
 * Lookup data for IBAN checks: a country code and the IBAN length that country requires sit at the
 * same index in the two arrays.
 */
package com.zenrelix.ascema.patternmatching.validator;

/**
 * Countries that use the IBAN and the IBAN length of each (ISO 13616 registry). The two arrays are
 * parallel: IBAN_LENGTH[i] is the length for IBAN_COUNTRY_CODES[i].
 */
public final class IBANCodes {

    /**
     * Holds 89 codes in alphabetical order; adding a country means inserting its code and its
     * length at the same index in both arrays.
     */
    public static final String[] IBAN_COUNTRY_CODES = {
        "AD", "AE", "AL", "AT", "AZ", "BA", "BE", "BG", "BH", "BI", "BR", "BY", "CH", "CR", "CY", "CZ",
        "DE", "DJ", "DK", "DO", "EE", "EG", "ES", "FI", "FK", "FO", "FR", "GB", "GE", "GI", "GL", "GR",
        "GT", "HN", "HR", "HU", "IE", "IL", "IQ", "IS", "IT", "JO", "KW", "KZ", "LB", "LC", "LI", "LT",
        "LU", "LV", "LY", "MC", "MD", "ME", "MK", "MN", "MR", "MT", "MU", "NI", "NL", "NO", "OM", "PK",
        "PL", "PS", "PT", "QA", "RO", "RS", "RU", "SA", "SC", "SD", "SE", "SI", "SK", "SM", "SO", "ST",
        "SV", "TL", "TN", "TR", "UA", "VA", "VG", "XK", "YE"
    };

    /**
     * For example, GB is at index 27 and IBAN_LENGTH[27] is 22; the lengths run from 15 (NO) to 33
     * (RU).
     */
    public static final Integer[] IBAN_LENGTH = {
        24, 23, 28, 20, 28, 20, 16, 22, 22, 27, 29, 28, 21, 22, 28, 24,
        22, 27, 18, 28, 20, 29, 24, 18, 18, 18, 27, 22, 22, 23, 18, 27,
        28, 28, 21, 28, 22, 23, 23, 26, 27, 30, 30, 20, 28, 32, 21, 20,
        20, 21, 25, 27, 24, 22, 19, 20, 27, 31, 30, 28, 18, 15, 23, 24,
        28, 29, 25, 29, 24, 22, 33, 24, 31, 18, 24, 19, 24, 27, 23, 25,
        28, 23, 24, 26, 29, 22, 24, 20, 30
    };

    private IBANCodes() {
    }
}
