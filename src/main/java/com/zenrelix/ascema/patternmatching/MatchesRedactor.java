/*
 * Replaces match texts inside a string with masked forms. A match whose pattern is a check uses
 * that pattern's own redaction; any other match gets a same-length run of one mask character.
 */
package com.zenrelix.ascema.patternmatching;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class MatchesRedactor {

    /**
     * Replaces every match found in the text with its redacted form
     */
    public static String redactString(String toRedact, List<PatternMatchResult> results,
            PatternCheckCollection activePatterns) {
        String ret = toRedact;
        if (ret.isEmpty()) {
            return "";
        } else {
            for (PatternMatchResult pm : results) {
                // Results whose text no longer occurs, for example because an earlier replacement
                // consumed it, are skipped. Results whose pattern name is unknown stay unmasked.
                // replace changes every occurrence, not just the match's location.
                if (ret.contains(pm.getMatchingText())) {
                    Optional<IDisplayPattern> opt = activePatterns.getPatternFromName(pm.getName());
                    if (opt.isPresent()) {
                        IDisplayPattern pattern = opt.get();
                        // With an empty primary match, 'X' is chosen only when the matching text
                        // is itself empty; every other match uses 'x'.
                        String redactedMatch = redact(pattern, "", pm);
                        ret = ret.replace(pm.getMatchingText(), redactedMatch);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Redacts with capital X for the primary match, lower-case x otherwise
     */
    private static String redact(IDisplayPattern pattern, String primaryMatch, PatternMatchResult res) {
        String match = res.getMatchingText();
        char redactChar = 'x';
        if (match.equals(primaryMatch)) {
            redactChar = 'X';
        }
        String redactedString;
        if (pattern != null && pattern instanceof IPatternCheck patternCheck) {
            redactedString = patternCheck.redact(match, redactChar);
        } else {
            // Keeps the length, so "12345" with 'x' becomes "xxxxx".
            char[] mask = new char[match.length()];
            Arrays.fill(mask, redactChar);
            redactedString = new String(mask);
        }
        return redactedString;
    }
}
