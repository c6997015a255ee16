/*
 * Strips non-word characters and requires at least eight characters. The code must then pass
 * Bic.isValid. A Bic built from it must also be live and present in the shared list.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;
import com.zenrelix.ascema.patternmatching.validator.iban.Bic;
import com.zenrelix.ascema.patternmatching.validator.iban.BicFormatException;
import com.zenrelix.ascema.patternmatching.validator.iban.BicList;

/**
 * Matches a BIC (SWIFT code).
 */

public class SwiftValidator implements IValidator {

    /**
     * A single list is built once for the class and used by every instance.
     */
    private static final BicList biclist = new BicList();

    @Override
    public boolean validate(String term) {
        String withoutws = StringUtils.removeNonWordCharacters(term);
        if (withoutws.length() < 8)
            return false;

        if (Bic.isValid(withoutws)) {
            // Now also check that it's in our list.
            try {
                // If building the Bic throws BicFormatException, the term is rejected.
                Bic bic = new Bic(withoutws);
                return bic.isLiveBic() && biclist.valid(bic);
            } catch (BicFormatException ex) {
                return false;
            }
        }

        return false;
    }
}
