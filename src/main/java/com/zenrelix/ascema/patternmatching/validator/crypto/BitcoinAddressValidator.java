package com.zenrelix.ascema.patternmatching.validator.crypto;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * Bitcoin address: Base58Check with version byte 0x00 (P2PKH, starts with 1) or 0x05 (P2SH,
 * starts with 3), or a Bech32/Bech32m segwit address with human-readable part "bc".
 */
public class BitcoinAddressValidator implements IValidator {

    /**
     * One instance serves every validate call. Its versions are set once in the static block.
     */
    private static final Base58Validation base58 = new Base58Validation();

    static {
        base58.setVersionForPrefix("1", (byte) 0x00);
        base58.setVersionForPrefix("3", (byte) 0x05);
    }

    @Override
    public boolean validate(String term) {
        // Only lower-case "bc1" goes to Bech32. Anything else, upper-case "BC1" included, goes to
        // Base58Check.
        if (term.startsWith("bc1")) {
            return Bech32.isValidSegwitAddress("bc", term);
        }
        return base58.validate(term);
    }
}
