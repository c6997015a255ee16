package com.zenrelix.ascema.patternmatching.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.validator.crypto.BitCoinCashAddrValidator;
import com.zenrelix.ascema.patternmatching.validator.crypto.BitcoinAddressValidator;
import com.zenrelix.ascema.patternmatching.validator.crypto.DashAddressValidator;
import com.zenrelix.ascema.patternmatching.validator.crypto.DogeCoinAddressValidator;
import com.zenrelix.ascema.patternmatching.validator.crypto.LiteCoinAddressValidator;
import com.zenrelix.ascema.patternmatching.validator.iban.IBanVal;
import com.zenrelix.ascema.patternmatching.validator.iban.IbanFormatException;
import com.zenrelix.ascema.patternmatching.validator.vocalink.AccountChecker;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ValidatorRulesTest {

    /** Runs the validator on each key and compares all outcomes at once, so a failure names every wrong case. */
    private static void check(IValidator v, Object... termsAndResults) {
        Map<String, Boolean> expected = new TreeMap<>();
        Map<String, Boolean> actual = new TreeMap<>();
        // Arguments alternate term and expected result. An odd count throws on the last index, and
        // a term given twice keeps only its last expectation.
        for (int i = 0; i < termsAndResults.length; i += 2) {
            String term = (String) termsAndResults[i];
            expected.put(term, (Boolean) termsAndResults[i + 1]);
            actual.put(term, v.validate(term));
        }
        assertEquals(expected, actual);
    }

    @Test
    void ibanNeedsKnownCountryItsLengthAndMod97() throws Exception {
        // Moving the first four characters to the end and turning letters into numbers (A=10 …
        // Z=35) must leave remainder 1 mod 97.
        check(new IBANValidator(),
                "DE89370400440532013000", true,
                "fr1420041010050500013m02606", true,   // letters in the BBAN, any case
                "DE89370400440532013001", false,       // check digits wrong
                "GB82WEST1234569876543", false,        // one short for GB
                "US82WEST12345698765432", false);      // no IBAN country
        // Called directly, an input with a hyphen throws IbanFormatException instead of giving
        // false.
        assertThrows(IbanFormatException.class, () -> IBanVal.isValid("DE89-3704"));
    }

    @Test
    void personalNumbersFollowTheirIssuersRules() {
        // The transposed case passes only if the check catches swaps of adjacent digits, as
        // Verhoeff does. Spaces are ignored.
        check(new AadharValidator(),
                "2341 2341 2346", true,
                "234123412347", false,                 // Verhoeff digit wrong
                "243123412346", false,                 // adjacent digits transposed
                "134123412346", false);                // cannot start with 1
        // Lower case and spaces are accepted.
        check(new NIValidator(),
                "ab 12 34 56 c", true,
                "DA123456C", false, "AO123456C", false, // D never first, O never second
                "GB123456A", false,                    // unallocated prefix
                "AB123456E", false);                   // suffix only A-D
        // Area 000, 666 and 900 to 999, group 00 and serial 0000 are each rejected on their own.
        check(new SSNValidator(),
                "536-22-1234", true,
                "000-22-1234", false, "666-22-1234", false, "912-22-1234", false,
                "536-00-1234", false, "536-22-0000", false,
                "078-05-1120", false);                 // voided by the SSA
        // The Luhn check runs over 80840 followed by the first nine digits, so 80840123456789
        // needs check digit 3.
        check(new NPIValidator(),
                "1234567893", true,
                "1234567894", false,
                "1234567897", false);                  // plain Luhn passes; with the 80840 prefix it does not
    }

    /**
     * Each number sits where its check formula wraps around, so an off-by-one in mapping the
     * remainder would reject it.
     */
    @Test
    void checkDigitsAtTheEdgeOfTheirRulePass() {
        // 850101016 = 97 × 8763928 exactly.
        check(new BENatNumValidator(), "85010101697", true);   // 97 - remainder 0 is 97
        // 5910000092 = 97 × 60927836 exactly.
        check(new BEIdCardValidator(), "591000009297", true);  // remainder 0 is written 97
        // Weights 3,2,7,6,5,4,3,2 over 12017401 sum to 66, a multiple of 11.
        check(new ISIdValidator(), "1201740109", true);        // 11 - remainder 0 is written 0
        check(new NOBirthNumValidator(), "01019000407", true);
        check(new RGValidator(), "123456770", true);
        // Weights 1,3,7,9 repeated over the first ten digits sum to 50, and 50 mod 10 is 0.
        check(new PLPesilValidator(), "85010100050", true);    // 10 - 0 is written 0
        check(new UKTaxRefValidator(), "2123456008", true, "1123456003", true); // 11 is written 2, 10 is 1
        check(new FRTinValidator(), "3023100000494", true);    // remainder of three digits
        // Slashes are dropped. 281234567 = 97 × 2899325 + 42, so the control is 42.
        check(new ESSSNValidator(), "28/1234567/42", true);    // short number: mod 97 of 281234567
    }

    @Test
    void bicMustBeWellFormedLiveAndListed() {
        // Spaces and lower case are dropped, and an eleven-character form with a branch is
        // accepted.
        check(new SwiftValidator(),
                "DEUTDEFF", true, "deut de ff", true, "DEUTDEFF500", true,
                "DEUTQQFF", false,                     // no such country
                "DEUTDEF0", false,                     // test and training BIC
                "QWERDEFF", false);                    // not in the list
    }

    @Test
    void cryptoAddressesNeedTheirChecksumAndVersion() {
        // Base58 addresses need their four-byte checksum and a version byte of this coin. For bc1q
        // and bc1p addresses, changing the last character breaks the checksum.
        check(new BitcoinAddressValidator(),
                "1BpEi6DfDAUFd7GtittLSdBeYJvcoaVggu", true,
                "3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy", true,
                "1BpEi6DfDAUFd7GtittLSdBeYJvcoaVggv", false,
                "bc1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3qccfmv3", true,
                "bc1p0xlxvlhemja6c4dqv22uapctqupfhlxm9h8z3k2e72q4k9hcz7vqzk5jj0", true,
                "bc1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3qccfmv4", false,
                "bc1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3p9waw3r", false, // padding bits not zero
                "DH5yaieqoZN36fDVciNyRueRGvGLR3mr7L", false); // a Dogecoin version byte
        check(new LiteCoinAddressValidator(), "LVg2kJoFNg45Nbpy53h7Fe1wKyeXVRhMH9", true, "1BpEi6DfDAUFd7GtittLSdBeYJvcoaVggu", false);
        check(new DogeCoinAddressValidator(), "DH5yaieqoZN36fDVciNyRueRGvGLR3mr7L", true);
        check(new DashAddressValidator(), "XpESxaUmonkq8RaLLp46Brx2K39ggQe226", true);
        // The prefix may be omitted, but if present it must be bitcoincash.
        check(new BitCoinCashAddrValidator(),
                "bitcoincash:qpm2qsznhks23z7629mms6s4cwef74vcwvy22gdx6a", true,
                "qpm2qsznhks23z7629mms6s4cwef74vcwvy22gdx6a", true,
                "bchtest:qpm2qsznhks23z7629mms6s4cwef74vcwvy22gdx6a", false,
                "bitcoincash:qpm2qsznhks23z7629mms6s4cwef74vcwvy22gdx6b", false);
    }

    @Test
    void ukAccountsPassTheModulusCheckOfTheirSortCode() {
        AccountChecker checker = new AccountChecker();
        Map<String, Boolean> actual = new TreeMap<>();
        // Collected in a TreeMap so a failure lists the cases sorted; equality ignores order.
        for (String s : new String[] {"089999 66374958", "089999 66374959", "107999 88837491", "107999 88837493",
                "202959 63748472", "202959 63748473", "089999 1234587", "089990 966374959", "999999 12345678"}) {
            String[] p = s.split(" ");
            actual.put(s, checker.check(p[0], p[1]));
        }
        assertEquals(Map.of(
                "089999 66374958", true, "089999 66374959", false,     // modulus 10
                "107999 88837491", true, "107999 88837493", false,     // modulus 11
                "202959 63748472", true, "202959 63748473", false,     // double alternate
                "089999 1234587", true,                                // 7 digits get a leading 0
                "089990 966374959", false,                             // 9 digits: first moves into the sort code
                "999999 12345678", true), actual);                     // no weights for the sort code: unchecked
    }

    @Test
    void ukAccountsPassTheSpecificationTestCasesOfExceptions() {
        AccountChecker checker = new AccountChecker();
        Map<String, Boolean> actual = new TreeMap<>();
        // Cases that exercise the exception codes named in the expectations below.
        for (String s : new String[] {"309070 12345668", "309070 12345677", "309070 99345694", "938611 07806039",
                "938600 42368003", "938063 55065200", "938063 15764273", "938063 15764264", "180002 00000190"}) {
            String[] p = s.split(" ");
            actual.put(s, checker.check(p[0], p[1]));
        }
        assertEquals(Map.of(
                "309070 12345668", true,                               // 2 and 9: first fails, second as 309634
                "309070 12345677", true, "309070 99345694", true,      // 2: a not 0 and g not 9; g 9
                "938611 07806039", true, "938600 42368003", true,      // 5: 11 less remainder is g; substituted
                "938063 55065200", true,                               // 5: remainders 0 and check digits 0
                "938063 15764273", false, "938063 15764264", false,    // 5: second check digit wrong; first wrong
                "180002 00000190", true), actual);                     // 14: h dropped, checked again
    }
}
