package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * UK National Insurance number (HMRC rules): two prefix letters, six digits, suffix A-D. D, F, I,
 * Q, U and V are never used as prefix letters, O is not used as the second letter, and the
 * prefixes BG, GB, KN, NK, NT, TN and ZZ are not allocated.
 */
public class NIValidator implements IValidator {

    private static final Pattern FORMAT = Pattern.compile("^[A-Z]{2}\\d{6}[A-D]$");
    private static final String BAD_FIRST = "DFIQUV";
    private static final String BAD_SECOND = "DFIOQUV";
    private static final Set<String> BAD_PREFIXES = Set.of("BG", "GB", "KN", "NK", "NT", "TN", "ZZ");

    @Override
    public boolean validate(String term) {
        // Separators go and case is raised first, so "ab 12 34 56 c" is checked as "AB123456C".
        String nino = StringUtils.toUpperCase(StringUtils.removeNonWordCharacters(term));
        if (!FORMAT.matcher(nino).matches()) {
            return false;
        }
        // Each letter list and the prefix set must all pass, e.g. "BG123456A" fails only on the
        // prefix set.
        return BAD_FIRST.indexOf(nino.charAt(0)) < 0
                && BAD_SECOND.indexOf(nino.charAt(1)) < 0
                && !BAD_PREFIXES.contains(nino.substring(0, 2));
    }
}
