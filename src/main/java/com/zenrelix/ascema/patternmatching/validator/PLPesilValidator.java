package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

/**
 * Checks an 11-digit Polish PESEL using the 1-3-7-9 weights and a mod-10 check digit.
 */
public class PLPesilValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        String withoutws = StringUtils.removeNonWordCharacters(term);

        if (withoutws.length() != 11)
            return false;

        // 1 1
        // 2 3
        // 3 7
        // 4 9    suma iloczynów przez 10     dową kontroła z iloczynów cyfr i wag
        // 5 1
        // 6 3
        // 7 7
        // 8 9
        // 9 1
        // 0 3
        try {
            char[] chars = withoutws.toCharArray();
            int sum = 0;

            int[] multipliers = { 1, 3, 7, 9, 1, 3, 7, 9, 1, 3 };
            for (int i = 0; i < 10; i++) {
                // Only the last digit of each product is summed. This gives the same result mod 10
                // as summing the full products.
                int val = (Character.getNumericValue(chars[i]) * multipliers[i]) % 10;
            
                sum += val;
            }
            
            sum = 10 - (sum % 10);
            // With this rule a sum ending in 0 gives 10 here, which stands for check digit 0.
            if (sum == 10) // did its mod unpredicatedly make it 10?
                sum = 0;

            int checksum = Character.getNumericValue(chars[10]);
            return checksum == sum;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
