/*
 * Checks fixed positions in the first sixteen characters of the raw term, which is not stripped or
 * case-folded. The characters at indexes 5, 10 and 13 are not checked, and anything past sixteen
 * is ignored.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

public class UKDrivingLicenceValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        if (term.length() < 16) return false;

        String oneToFive = term.substring(0, 5);
        String sevenToEight = term.substring(6, 8);
        String nineToTen = term.substring(8, 10);
        String twelveToThirteen = term.substring(11, 13);
        String fifteenToSixteen = term.substring(14, 16);

        // Letters followed only by 9s, such as "AB999", are accepted.
        if (!oneToFive.matches("[a-zA-Z]+9*")) return false;
        if (!sevenToEight.matches("\\d+")) return false;
        // The regex above has already ensured the value is digits, so the parse cannot fail.
        int month = Integer.parseInt(sevenToEight);
        // Seven-eight: month, or month plus 50.
        boolean valid = (month > 0 && month < 13) || (month > 50 && month < 63);
        if (!valid) return false;
        // Nine-ten: day of month.
        if (!nineToTen.matches("\\d+")) return false;
        int date = Integer.parseInt(nineToTen);
        valid = date > 0 && date < 32;
        if (!valid) return false;
        // Twelve/Thirteen: initials again.
        if (!twelveToThirteen.matches("[a-zA-Z]+9?")) return false;
        // Fifteen-sixteen: letters only.
        if (!fifteenToSixteen.matches("[a-zA-Z]+")) return false;

        return true;
    }

}
