package com.zenrelix.ascema.patternmatching.validator.crypto;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * Dogecoin P2PKH address: Base58Check with version byte 0x1E (starts with D).
 */
public class DogeCoinAddressValidator implements IValidator {

    private static final Base58Validation base58 = new Base58Validation();

    static {
        // The only prefix and version pair this validator registers, matching the class
        // description.
        base58.setVersionForPrefix("D", (byte) 0x1e);
    }

    @Override
    public boolean validate(String term) {
        return base58.validate(term);
    }
}
