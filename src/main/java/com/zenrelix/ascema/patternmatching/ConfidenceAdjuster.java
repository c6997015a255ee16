package com.zenrelix.ascema.patternmatching;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adjusts the confidence of pattern matches: raises it for different matches close
 * to each other, lowers it when far more tokens pass the regex but fail validation
 * than there are matches.
 */
public class ConfidenceAdjuster {

    private static final Logger LOG = Logger.getLogger(ConfidenceAdjuster.class.getName());
    private static final int NUM_FALSE_MATCHES_THAT_REDUCE_CONFIDENCE = 5;
    private static final int RATIO_THAT_REDUCES_CONFIDENCE = 20;
    private static final int NUM_MATCHES_IN_FILE_THAT_INCREASE_CONFIDENCE = 3;
    /**
     * When there are multiple matches that are close together, raise
     * confidence.
     */
    private static final int DISTANCE_BETWEEN_MATCHES_THAT_INCREASE_CONFIDENCE = 30;

    /**
     * Raises confidence for neighbouring different matches when there are few false matches,
     * lowers it when the matches are a small share of the false matches.
     *
     * @param countTokensPassRegexFailValidation the number tokens that passed regex but not validation
     */
    public static void incOrDecForMultipleMatches(String filenameForLogging, List<PatternMatchResult> list,
            int countTokensPassRegexFailValidation) {
        // Needs at least three matches and fewer than five tokens that passed the regex but failed
        // validation; otherwise only the reduce path can apply. With three or more matches,
        // iter.next() below cannot fail.
        if (list.size() >= NUM_MATCHES_IN_FILE_THAT_INCREASE_CONFIDENCE
                && countTokensPassRegexFailValidation < NUM_FALSE_MATCHES_THAT_REDUCE_CONFIDENCE) {
            // increase confidence when multiple matches
            // below checks we don't match for eg. "Robin Robin Robin"
            Iterator<PatternMatchResult> iter = list.iterator();
            PatternMatchResult l = iter.next();
            PatternMatchResult lastIncremented = null;
            while (iter.hasNext()) {
                PatternMatchResult r = iter.next();
                // Gap from the end of the previous match to the start of this one, e.g. l at 10
                // with length 5 and r at 20 gives 5. The list is assumed ordered by location;
                // Math.abs only hides overlaps or reversed order.
                int distanceBetween = Math.abs(r.getLocation() - (l.getLocation() + l.getMatchingText().length()));
                // Identical neighbouring texts are skipped so a repeated word does not boost
                // itself.
                if (distanceBetween < DISTANCE_BETWEEN_MATCHES_THAT_INCREASE_CONFIDENCE
                        && !l.getMatchingText().equals(r.getMatchingText())) {
                    // If l was raised as the right side of the previous pair, it is not raised
                    // again, so each match goes up at most one level per pass.
                    if (lastIncremented != l) {
                        l.setConfidence(incrementConfidence(l.getConfidence()));
                    }
                    r.setConfidence(incrementConfidence(r.getConfidence()));
                    lastIncremented = r;
                }
                l = r;
            }
        } else {
            // Fewer than five false matches while under three matches: leave confidence unchanged.
            if (countTokensPassRegexFailValidation < NUM_FALSE_MATCHES_THAT_REDUCE_CONFIDENCE) {
                // there aren't lots of false matches, so don't alter confidence
                return;
            }
            // there are a lot of false matches, reduce confidence
            // if the number that match is out of proportion with the number of false matches
            double diffPercent = ((double) list.size() / countTokensPassRegexFailValidation) * 100;
            // Reduces only when matches are under 20% of the false matches, e.g. 2 matches against
            // 20 false gives 10%, so every match drops one level.
            if (diffPercent < RATIO_THAT_REDUCES_CONFIDENCE) {
                LOG.log(Level.INFO, "Reduce confidence for {0}({1}%) false positives  {2}", 
                        new Object[]{countTokensPassRegexFailValidation, 100 - diffPercent, filenameForLogging});
                for (PatternMatchResult pm : list) {
                    pm.setConfidence(decrementConfidence(pm.getConfidence()));
                }
            }
        }
    }

    /**
     * Raises by one ordinal, capped at the last Confidence value.
     */
    private static Confidence incrementConfidence(Confidence confidence) {
        int conf = confidence.ordinal();
        final int max = Confidence.values().length - 1;
        if (++conf > max) {
            conf = max;
        }
        return Confidence.values()[conf];
    }

    /**
     * Lowers by one ordinal but never below ordinal 1, so a reduction never reaches the first
     * value; a value already at ordinal 0 is raised to 1.
     */
    private static Confidence decrementConfidence(Confidence confidence) {
        int conf = confidence.ordinal();
        if (--conf < 1) {
            conf = 1; // don't go to 0
        }
        return Confidence.values()[conf];
    }
}
