package com.zenrelix.ascema.patternmatching.validator.crypto;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * Litecoin address: Base58Check with version byte 0x30 (P2PKH, starts with L) or 0x32 (P2SH,
 * starts with M), or a Bech32/Bech32m segwit address with human-readable part "ltc".
 */
public class LiteCoinAddressValidator implements IValidator {

    private static final Base58Validation base58 = new Base58Validation();

    static {
        base58.setVersionForPrefix("L", (byte) 0x30);
        base58.setVersionForPrefix("M", (byte) 0x32);
    }

    @Override
    public boolean validate(String term) {
        // Only lower-case "ltc1" goes to Bech32. Other terms go to Base58Check, which has pairs
        // registered only for L and M.
        if (term.startsWith("ltc1")) {
            return Bech32.isValidSegwitAddress("ltc", term);
        }
        return base58.validate(term);
    }
}
