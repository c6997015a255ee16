package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;
import com.zenrelix.ascema.patternmatching.validator.vocalink.AccountChecker;

/**
 * Uses vocalink.AccountChecker to check a UK Sort-Code/Account number.
 */

public class UKBankAccountValidator implements IValidator {

    /**
     * Shared by all instances.
     */
    private static final AccountChecker checker = new AccountChecker();

    @Override
    public boolean validate(String term) {
        // Extract the two values.
        String[] parts = term.split("\\s");
        if (parts.length != 2)
            return false;

        // Get rid of all the non-words.
        return checker.check(StringUtils.removeNonWordCharacters(parts[0]), StringUtils.removeNonWordCharacters(parts[1]));
    }
}
