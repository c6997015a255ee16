package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Aadhaar number: twelve digits, the first 2-9, the last a Verhoeff check digit over the others.
 */
public class AadharValidator implements IValidator {

    /** Multiplication table of the dihedral group D5. */
    private static final int[][] D = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
        {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
        {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
        {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
        {4, 0, 1, 2, 3, 9, 5, 6, 7, 8},
        {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
        {6, 5, 9, 8, 7, 1, 0, 4, 3, 2},
        {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
        {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
        {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}
    };

    /** Permutation applied to a digit by its position from the right. */
    private static final int[][] P = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
        {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
        {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
        {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
        {9, 4, 5, 3, 1, 2, 6, 8, 7, 0},
        {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
        {2, 7, 9, 3, 8, 0, 6, 4, 1, 5},
        {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}
    };

    @Override
    public boolean validate(String term) {
        String num = StringUtils.removeNonWordCharacters(term);
        // Separators are removed first, so "2345 6789 0123" is checked as twelve digits. Leftover
        // letters fail here.
        if (!num.matches("[2-9]\\d{11}")) {
            return false;
        }
        int c = 0;
        for (int i = 0; i < num.length(); i++) {
            // Position 0 is the rightmost digit, the check digit itself, so a valid number folds
            // to 0.
            int digit = num.charAt(num.length() - 1 - i) - '0';
            // The permutation repeats every 8 positions.
            c = D[c][P[i % 8][digit]];
        }
        return c == 0;
    }
}
