package com.zenrelix.ascema.patternmatching.validator.iban;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A BIC (ISO 9362): 4-letter institution code, ISO country code, 2-character location code and an
 * optional 3-character branch code. Held in upper case.
 */
public class Bic {

    /**
     * 8 or 11 characters in all. The first six must be letters.
     */
    private static final Pattern FORMAT = Pattern.compile("^[A-Z]{4}[A-Z]{2}[A-Z0-9]{2}([A-Z0-9]{3})?$");

    private final String value;

    public Bic(String bic) throws BicFormatException {
        // Upper-cased first, so lower-case input is accepted. Locale.ROOT keeps locale-specific
        // case rules out.
        String s = bic.toUpperCase(Locale.ROOT);
        if (!FORMAT.matcher(s).matches()) {
            throw new BicFormatException("Malformed BIC: " + bic);
        }
        // Characters five and six must be a country code that ISOCountries knows.
        if (ISOCountries.getInstance().fromCode(s.substring(4, 6)) == null) {
            throw new BicFormatException("Unknown country in BIC: " + bic);
        }
        this.value = s;
    }

    public static boolean isValid(String bic) {
        try {
            new Bic(bic);
            return true;
        } catch (BicFormatException ex) {
            return false;
        }
    }

    public String getInstitutionCode() {
        return value.substring(0, 4);
    }

    public String getCountryCode() {
        return value.substring(4, 6);
    }

    public String getLocationCode() {
        return value.substring(6, 8);
    }

    /**
     * A '0' as the second character of the location code marks a test and training BIC, which no
     * live institution uses.
     */
    public boolean isLiveBic() {
        // Index 7 is the second character of the location code.
        return value.charAt(7) != '0';
    }
}
