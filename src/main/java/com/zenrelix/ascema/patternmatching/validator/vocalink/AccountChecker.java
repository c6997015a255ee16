package com.zenrelix.ascema.patternmatching.validator.vocalink;

import java.util.List;

/**
 * UK sort code and account number modulus check, after Vocalink's published algorithm: the
 * account is first standardised to eight digits, then checked with each table row for the sort
 * code (standard modulus 10, standard modulus 11 or double alternate); a sort code with no row
 * cannot be checked and counts as valid. Exceptions handled: 1 to 14.
 */
public class AccountChecker {

    /**
     * Weights reads both tables in its constructor, so each AccountChecker reads them afresh.
     */
    private final Weights weights = new Weights();

    /**
     * @param sortCode six digits
     * @param accountNumber six to ten digits
     */
    public boolean check(String sortCode, String accountNumber) {
        // Input that does not match gives false rather than an exception.
        if (!sortCode.matches("\\d{6}") || !accountNumber.matches("\\d{6,10}")) {
            return false;
        }
        String sort = sortCode;
        // Standardise to eight digits. 1234567 becomes 01234567. 0012345678 loses its first two
        // digits and becomes 12345678. For nine digits, sort 123456 with account 987654321 becomes
        // sort 123459 and account 87654321.
        String acc = switch (accountNumber.length()) {
            case 6 -> "00" + accountNumber;
            case 7 -> "0" + accountNumber;
            case 9 -> {
                // the first account digit replaces the last sort code digit
                sort = sortCode.substring(0, 5) + accountNumber.charAt(0);
                yield accountNumber.substring(1);
            }
            case 10 -> accountNumber.substring(2);
            default -> accountNumber;
        };
        // The rows are looked up with the sort code as changed for nine-digit accounts.
        List<Weights.Row> rows = weights.forSortCode(Integer.parseInt(sort));
        if (rows.isEmpty()) {
            return true;
        }
        Weights.Row first = rows.get(0);
        // exception 5: a sort code of the substitution table is checked as its substitute;
        // exception 8: the sort code is checked as 090126
        if (first.exception() == 5) {
            // The rows stay those of the original sort code. Only the digits checked change.
            sort = weights.substitute(sort);
        } else if (first.exception() == 8) {
            sort = "090126";
        }
        // Indices 0-5 are the sort code digits u-z, and 6-13 are the account digits a-h.
        int[] digits = digits(sort, acc);
        // exception 6: foreign currency accounts cannot be checked
        if (first.exception() == 6 && digits[6] >= 4 && digits[6] <= 8 && digits[12] == digits[13]) {
            return true;
        }
        boolean firstOk = passes(first, digits);
        if (rows.size() == 1) {
            // exception 14: when h is 0, 1 or 9, h is dropped, a 0 put in front and the check run again
            if (!firstOk && first.exception() == 14 && (digits[13] <= 1 || digits[13] == 9)) {
                // For account 12345679, the check is run again on 01234567.
                return passes(first, digits(sort, "0" + acc.substring(0, 7)));
            }
            return firstOk;
        }
        Weights.Row second = rows.get(1);
        // exceptions 2 with 9: the second check only when the first fails, with sort code 309634
        if (first.exception() == 2 && second.exception() == 9) {
            // The second row is checked with sort code 309634 in place of the given one.
            return firstOk || passes(second, digits("309634", acc));
        }
        // exceptions 10 with 11, and 12 with 13: either check may pass
        if (first.exception() == 10 && second.exception() == 11 || first.exception() == 12 && second.exception() == 13) {
            return firstOk || passes(second, digits);
        }
        if (!firstOk) {
            return false;
        }
        // exception 3: no second check when account digit c is 6 or 9
        if (second.exception() == 3 && (digits[8] == 6 || digits[8] == 9)) {
            return true;
        }
        return passes(second, digits);
    }

    /**
     * Both strings must be digits, six and eight long, since exactly 14 characters are read.
     */
    private static int[] digits(String sort, String acc) {
        int[] digits = new int[14];
        String all = sort + acc;
        for (int i = 0; i < 14; i++) {
            digits[i] = all.charAt(i) - '0';
        }
        return digits;
    }

    private static boolean passes(Weights.Row row, int[] digits) {
        // Copied, so the exception changes below never alter the table's row.
        int[] w = row.weights().clone();
        int ex = row.exception();
        // exception 2: other weights when a is not 0, fewer still when g is 9
        if (ex == 2 && digits[6] != 0) {
            w = digits[12] == 9 ? new int[] {0, 0, 0, 0, 0, 0, 0, 0, 8, 7, 10, 9, 3, 1}
                    : new int[] {0, 0, 1, 2, 5, 3, 6, 4, 8, 7, 10, 9, 3, 1};
        }
        // exception 7: g = 9; exception 10: ab = 09 or 99 and g = 9. Weights u to b are then zero.
        if (ex == 7 && digits[12] == 9 || ex == 10 && digits[12] == 9 && digits[7] == 9 && (digits[6] == 0 || digits[6] == 9)) {
            for (int i = 0; i < 8; i++) {
                w[i] = 0;
            }
        }
        int total = 0;
        for (int i = 0; i < 14; i++) {
            int p = w[i] * digits[i];
            // double alternate adds the digits of each product
            total += "DBLAL".equals(row.method()) ? p / 10 + p % 10 : p;
        }
        switch (row.method()) {
            case "MOD10":
                return total % 10 == 0;
            case "MOD11":
                // exception 4: the remainder must equal the two-digit check gh
                if (ex == 4) {
                    // gh is compared as a number: g = 0 and h = 7 give 7.
                    return total % 11 == digits[12] * 10 + digits[13];
                }
                // exception 5: 11 less the remainder (0 for remainder 0) must equal g; remainder 1 fails
                return ex == 5 ? (11 - total % 11) % 11 == digits[12] : total % 11 == 0;
            case "DBLAL":
                // exception 5: 10 less the remainder (0 for remainder 0) must equal h
                if (ex == 5) {
                    // A remainder of 4 needs h = 6, and a remainder of 0 needs h = 0.
                    return (10 - total % 10) % 10 == digits[13];
                }
                // exception 1: 27 is added to the total
                return (ex == 1 ? total + 27 : total) % 10 == 0;
            default:
                // An unknown method fails the account.
                return false;
        }
    }
}
