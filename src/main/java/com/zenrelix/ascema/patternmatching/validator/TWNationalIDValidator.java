package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * Checks a Taiwan national ID: an area letter mapped to two digits, then nine digits with a
 * weighted mod-10 total.
 */
public class TWNationalIDValidator implements IValidator {

    // <LetterCode[2]> + <Digits[8]> + <CardVerifyCode[1]>
    // Where the LetterCode is a value corresponding to the first letter as defined here.
    // The CardVerifyCode is the last digit of the final total calculated as follows:
    // <SUM((LetterCode[1] * 1) + (LetterCode[2] * 9) + (Digit[1] * 8) + (Digit[2] * 7) + ... + (Digit[7] * 2) + (Digit[8] * 1) + CardVerifyCode[1])) % 10 = 0>

    @Override
    public boolean validate(String term) {
        // This only bounds the length. The digits are counted after stripping, and the term is
        // rejected if fewer than nine remain.
        if (term.length() < 10) return false;

        // The first character denotes an area, which maps to a two-digit code.
        final String[] areaCodes = {"10", "12", "13", "15", "17", "19", "21", "23", "25", "27", "29", "30", "33"};

        String areaCode = "";

        // Get the area code from array.
        char letter = term.charAt(0);
        // Only lowercase letters are recognised. An uppercase or other first character leaves the
        // code empty and is rejected.
        switch (letter) {
            case 'a':
                areaCode = areaCodes[0];
                break;
            case 'b':
                // Letters outside the areaCodes table take inline codes that fill its gaps. The
                // letters b, i, o and w, for example, use 11, 34, 35 and 32.
                areaCode = "11";
                break;
            case 'c':
                areaCode = areaCodes[1];
                break;
            case 'd':
                areaCode = areaCodes[2];
                break;
            case 'e':
                areaCode = "14";
                break;
            case 'f':
                areaCode = areaCodes[3];
                break;
            case 'g':
                areaCode = "16";
                break;
            case 'h':
                areaCode = areaCodes[4];
                break;
            case 'i':
                areaCode = "34";
                break;
            case 'j':
                areaCode = "18";
                break;
            case 'k':
                areaCode = areaCodes[5];
                break;
            case 'l':
                areaCode = "20";
                break;
            case 'm':
                areaCode = areaCodes[6];
                break;
            case 'n':
                areaCode = "22";
                break;
            case 'o':
                areaCode = "35";
                break;
            case 'p':
                areaCode = areaCodes[7];
                break;
            case 'q':
                areaCode = "24";
                break;
            case 'r':
                areaCode = areaCodes[8];
                break;
            case 's':
                areaCode = "26";
                break;
            case 't':
                areaCode = areaCodes[9];
                break;
            case 'u':
                areaCode = "28";
                break;
            case 'v':
                areaCode = areaCodes[10];
                break;
            case 'w':
                areaCode = "32";
                break;
            case 'x':
                areaCode = areaCodes[11];
                break;
            case 'y':
                areaCode = "31";
                break;
            case 'z':
                areaCode = areaCodes[12];
                break;
            default:
                areaCode = "";
                break;
        }

        if (areaCode.length() != 2) return false;

        // Sum it up.
        String justNumbers = term.replaceAll("\\D", "");
        if (justNumbers.length() < 9) return false;

        char[] codeChars = areaCode.toCharArray();
        int sum = Character.getNumericValue(codeChars[0]);
        // The first digit of the area code has weight 1 and the second has weight 9.
        sum += (9 * Character.getNumericValue(codeChars[1]));

        int multiplier = 8;
        char[] otherNumbers = justNumbers.toCharArray();
        // The eight body digits have weights 8 down to 1.
        for (int i = 0; i < 8; i++) {
            int n = Character.getNumericValue(otherNumbers[i]) * multiplier;
            sum += n;
            --multiplier;
        }

        // The ninth digit, the check digit, is added with weight 1, so a valid total ends in 0.
        sum += Character.getNumericValue(otherNumbers[8]);

        // Check against 10
        return (sum % 10) == 0;
    }

}
