package com.zenrelix.ascema.patternmatching.validator.iban;

import java.util.Locale;

/**
 * IBAN check digits (ISO 13616 / ISO 7064 MOD 97-10): the first four characters are moved to the
 * end, every letter becomes two digits (A = 10 ... Z = 35), and the resulting number must leave
 * remainder 1 when divided by 97. Check digits are always 02-98.
 */
public final class IBanVal {

    private IBanVal() {
    }

    /**
     * @param iban the IBAN without spaces, in either case
     * @return true if the check digits are right
     * @throws IbanFormatException if it holds other than letters and digits, or is shorter than
     * five characters, or its country code or check digits are malformed
     */
    public static boolean isValid(String iban) throws IbanFormatException {
        String s = iban.toUpperCase(Locale.ROOT);
        if (s.length() < 5 || !s.matches("[A-Z]{2}\\d{2}[A-Z0-9]+")) {
            throw new IbanFormatException("Malformed IBAN: " + iban);
        }
        int checkDigits = Integer.parseInt(s.substring(2, 4));
        // Well-formed but out-of-range check digits give false; they do not throw.
        if (checkDigits < 2 || checkDigits > 98) {
            return false;
        }
        String rearranged = s.substring(4) + s.substring(0, 4);
        int remainder = 0;
        for (int i = 0; i < rearranged.length(); i++) {
            // Base 36 maps '0'-'9' to 0-9 and 'A'-'Z' to 10-35.
            int value = Character.digit(rearranged.charAt(i), 36);
            // A letter appends two decimal digits, so the remainder is shifted by 100. With
            // remainder 50 and letter B (11): 5011 % 97 = 64. Reducing at every step keeps the
            // value below 9800.
            remainder = (value > 9 ? remainder * 100 : remainder * 10) + value;
            remainder %= 97;
        }
        return remainder == 1;
    }
}
