/*
 * Holds one shared lookup from each IsoCountry's code to its enum constant, filled once when the
 * class initialises, and resolves codes through fromCode.
 */
package com.zenrelix.ascema.patternmatching.validator.iban;

import com.zenrelix.ascema.patternmatching.internal.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper Class that maintains a map with IsoCountry enums in it.
 */
public class ISOCountries {

    private final Map<String, IsoCountry> map = new HashMap<>();
    
    private static final ISOCountries INSTANCE = new ISOCountries();

    public synchronized static ISOCountries getInstance() {
        return INSTANCE;
    }

    private ISOCountries() {
        for (IsoCountry iso : IsoCountry.values()) {
            // If two constants share a code, the later one in values() order wins.
            map.put(iso.getCode(), iso);
        }
    }

    public IsoCountry fromCode(String code) {
        String cleanedCode = (null == code) ? null : StringUtils.toUpperCase(code);

        // Null input and results that are not exactly two characters long return null without a
        // lookup, as do codes absent from the map.
        if (cleanedCode != null && cleanedCode.length() == 2) {
            if (map.containsKey(cleanedCode)) {
                return map.get(cleanedCode);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
