/*
 * Runs every active pattern check over one text and gathers their matches. The text is tokenised
 * once, and each token goes to every by-token pattern. Metadata, filename, similarity-hash and
 * full-text checks follow. Results are collected only after all these phases, because the patterns
 * build up their findings while checking. One SurroundingTextSetter is shared by the token checks,
 * the full-text checks and result collection. The public entry points differ only in the filename
 * and part name they pass on. The test and database entry points pass empty strings for both.
 */
package com.zenrelix.ascema.patternmatching;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarHashCreator;
import com.zenrelix.ascema.tokeniser.PatternsTokeniser;
import com.zenrelix.ascema.tokeniser.Token;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Matcher {

    /**
     * For use in automated tests
     */
    public static List<PatternMatchResult> getResultTesting(String parsedText, IPatternCheck pat) {
        // Wraps the single pattern in a collection so it goes through the same phases as a full
        // pattern set.
        return getResultPriv("", "", parsedText, new PatternCheckCollection(pat));
    }

    /**
     * For use in automated tests
     */
    public static List<PatternMatchResult> getResultTesting(String parsedText, Collection<IPatternCheck> pats) {
        PatternCheckCollection coll = new PatternCheckCollection(pats);
        return getResultPriv("", "", parsedText, coll);
    }

    public static List<PatternMatchResult> getResultDB(String parsedText, PatternCheckCollection activePatterns) {
        return getResultPriv("", "", parsedText, activePatterns);
    }

    public static List<PatternMatchResult> getResult(String filename, String partName, String parsedText,
            PatternCheckCollection activePatterns) {
        return getResultPriv(filename, partName, parsedText, activePatterns);
    }

    private static List<PatternMatchResult> getResultPriv(String filename, String partName, String parsedText,
            PatternCheckCollection activePatterns) {

        List<PatternMatchResult> ret = new ArrayList<>();
        try {

            // Created before any check runs, because the token and full-text checks record through
            // it and getResults reads it back later.
            SurroundingTextSetter ts = new SurroundingTextSetter();

            List<IPatternCheck> byToks = activePatterns.getByTokenPatterns();
            if (!byToks.isEmpty()) {
                // The tokeniser is closed by try-with-resources even if a check throws. Each token
                // reaches every by-token pattern before the next token is read.
                try (PatternsTokeniser tokeniser = new PatternsTokeniser(new StringReader(parsedText))) {
                    while (tokeniser.hasMoreTokens()) {
                        Token tok = tokeniser.getNextToken();
                        byToks.forEach(pat -> pat.check(tok, ts));
                    }
                }
            }

            if (!activePatterns.getMetadataPatterns().isEmpty()) {
                activePatterns.getMetadataPatterns().forEach(pat -> pat.checkMetadata(partName, parsedText));
            }

            if (!activePatterns.getFilenamePatterns().isEmpty()) {
                activePatterns.getFilenamePatterns().forEach(pat -> pat.checkFilename(filename));
            }

            if (!activePatterns.getByHashPatterns().isEmpty()) {
                // When no hash can be made from the text, the hash patterns are skipped entirely
                // rather than given a value.
                Optional<String> hash = SimilarHashCreator.createHash(parsedText);
                if (hash.isPresent()) {
                    activePatterns.getByHashPatterns().stream()
                            .forEach(pat -> pat.compareHash(hash.get()));
                }
            }

            if (!activePatterns.getByFullTextPatterns().isEmpty()) {
                activePatterns.getByFullTextPatterns().stream()
                        .forEach(pat -> pat.checkFullText(parsedText, ts));
            }

            // Only by-token patterns get their confidence adjusted, using that pattern's count of
            // tokens that passed the regex but failed validation. For example, three or more
            // matches with fewer than five such tokens raise the confidence of neighbouring
            // matches whose texts differ. The match objects are changed in place before being
            // added to the result.
            activePatterns.getAll().forEach(pat -> {
                List<PatternMatchResult> matches = pat.getResults(ts);
                if (!matches.isEmpty()) {
                    if (pat.isByTokenPattern()) {
                        ConfidenceAdjuster.incOrDecForMultipleMatches(filename, matches, pat.getCountTokensPassRegexFailValidation());
                    }
                    ret.addAll(matches);
                }
            });

        } catch (OutOfMemoryError ex) {
            // After logging, the method returns whatever was added to ret before the error, which
            // may be nothing.
            Logger.getLogger(Matcher.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

}
