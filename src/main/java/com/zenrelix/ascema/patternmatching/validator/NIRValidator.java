package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;

import java.util.Locale;

/**
 * Checks a 15-character French NIR: sex digit, month field, and a two-digit mod-97 key.
 */
public class NIRValidator implements IValidator {

    @Override
    public boolean validate(String term) {
        String withoutws = StringUtils.removeNonWordCharacters(term);

        if (withoutws.length() != 15)
            return false;

        // 1-1	CHOIX DU SEXE :	1 = Sexe masculin (pour les hommes),2 = Sexe féminin (pour les femmes)
        char[] chars = withoutws.toLowerCase(Locale.ROOT).toCharArray();

        if (chars[0] != '1' && chars[0] != '2')
            return false;

        // 4-5  DATE DE NAISSANCE Mois : 01 à 12
        try {
			int i = Integer.parseInt(withoutws.substring(3, 5));
			// Months 1 to 12 pass, and so does 30 or above; 0 and 13 to 29 are rejected.
			if (( i > 0 && i <= 12) || i >= 30) {
			} else
				return false;
		} catch (NumberFormatException e) {
			return false;
		}

        // Key: 97 minus the first 13 digits modulo 97.
        try {
			int j = Integer.parseInt(withoutws.substring(13, 15));
			long i = Long.parseLong(withoutws.substring(0, 13));
			
			i = i % 97;
			// Example: if the 13 digits leave 96 mod 97, the key must be 01. A remainder of 0
			// needs a key of 97.
			long mod = 97 - i;
			return j == mod;
		} catch (NumberFormatException e) {
			return false;
		}
    }

}
