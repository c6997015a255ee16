package com.zenrelix.ascema.patternmatching.validator.vocalink;

import java.util.List;

/**
 * UK sort code and account number modulus check, after Vocalink's published algorithm: the
 * account is first standardised to eight digits, then checked with each table row for the sort
 * code (standard modulus 10, standard modulus 11 or double alternate); a sort code with no row
 * cannot be checked and counts as valid. Exceptions handled: 1, 3, 4, 6, 7, 10 with 11, 12 with
 * 13; other exception numbers are checked as standard rows.
 */
public class AccountChecker {

    private final Weights weights = new Weights();

    /**
     * @param sortCode six digits
     * @param accountNumber six to ten digits
     */
    public boolean check(String sortCode, String accountNumber) {
        if (!sortCode.matches("\\d{6}") || !accountNumber.matches("\\d{6,10}")) {
            return false;
        }
        String sort = sortCode;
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
        List<Weights.Row> rows = weights.forSortCode(Integer.parseInt(sort));
        if (rows.isEmpty()) {
            return true;
        }
        int[] digits = new int[14];
        String all = sort + acc;
        for (int i = 0; i < 14; i++) {
            digits[i] = all.charAt(i) - '0';
        }
        Weights.Row first = rows.get(0);
        // exception 6: foreign currency accounts cannot be checked
        if (first.exception() == 6 && digits[6] >= 4 && digits[6] <= 8 && digits[12] == digits[13]) {
            return true;
        }
        boolean firstOk = passes(first, digits);
        if (rows.size() == 1) {
            return firstOk;
        }
        Weights.Row second = rows.get(1);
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

    private static boolean passes(Weights.Row row, int[] digits) {
        int[] w = row.weights().clone();
        int ex = row.exception();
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
                return ex == 4 ? total % 11 == digits[12] * 10 + digits[13] : total % 11 == 0;
            case "DBLAL":
                // exception 1: 27 is added to the total
                return (ex == 1 ? total + 27 : total) % 10 == 0;
            default:
                return false;
        }
    }
}
