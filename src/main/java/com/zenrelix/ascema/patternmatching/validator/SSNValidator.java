package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

import java.util.Set;

/**
 * US Social Security number (SSA rules): the area (first three digits) is never 000, 666 or
 * 900-999, the group (next two) never 00 and the serial (last four) never 0000. Numbers the SSA
 * has voided after their publication are refused too.
 */
public class SSNValidator implements IValidator {

    private static final Set<String> VOIDED = Set.of("078051120", "219099999");

    @Override
    public boolean validate(String term) {
        // Only the cleaned form is checked below, both for its length and against the voided set.
        String ssn = StringUtils.removeNonWordCharacters(term);
        // Exactly nine ASCII digits. The range test keeps out other scripts' digits, which
        // parseInt would still accept.
        if (ssn.length() != 9 || !ssn.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return false;
        }
        int area = Integer.parseInt(ssn.substring(0, 3));
        int group = Integer.parseInt(ssn.substring(3, 5));
        int serial = Integer.parseInt(ssn.substring(5));
        // area has three digits, so area < 900 rules out 900-999.
        return area != 0 && area != 666 && area < 900 && group != 0 && serial != 0 && !VOIDED.contains(ssn);
    }
}
