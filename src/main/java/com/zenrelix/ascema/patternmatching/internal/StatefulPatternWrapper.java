/*
 * Wraps a stateless pattern with the state needed to find matches across a stream of tokens:
 * stored matches, a sliding window of recent words for multi-word matches, and the spans of
 * context words seen. check is called per token in order; it either lets the pattern judge the
 * whole token, or tries the single term and then the buffered window. hasResults and getResults
 * first drain the window so words still buffered at the end are tried, then results are scored by
 * distance to the nearest context word. State builds up across calls, so results reflect every
 * token and full text passed in since construction.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

public class StatefulPatternWrapper implements IPatternCheck {

    private static final long serialVersionUID = 42L;
    /**
     * Character gaps between a match and its nearest context word: 75 or less gives HIGH, up to
     * 200 gives MEDIUM, farther lowers confidence one step.
     */
    private static final int DISTANCE_NEAR = 75;
    private static final int DISTANCE_FAR = 200;
    /**
     * Context-word spans kept in TreeSet order so minDistance can find neighbours with higher and
     * lower.
     */
    private final NavigableSet<TokenMatchPosition> contextWordMatches;
    /**
     * Recent tokens that may form a multi-word match; capped at the pattern's max terms by
     * addTokenToLastN and cleared whenever a match is stored.
     */
    private final LinkedList<Token> lastNWords;
    protected final List<TokenWithConfidence> matches;
    private final StatelessPatternBase pattern;
    /**
     * This class never adds to this list itself; it only passes it to ContextWords.isMatch and to
     * checkTok.
     */
    private final LinkedList<Token> lastNContextWords;
    // metric
    private int numMatchesFailingVaidation;

    public StatefulPatternWrapper(StatelessPatternBase pat) {
        pattern = pat;
        contextWordMatches = new TreeSet<>();
        matches = new ArrayList<>();
        lastNWords = new LinkedList<>();
        lastNContextWords = new LinkedList<>();
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return pattern.getDefaultContextWords();
    }

    @Override
    public Set<String> getTags() {
        return pattern.getTags();
    }

    /**
     * Drops null and NONE-confidence matches; unlike check, it does not tell any
     * SurroundingTextSetter.
     */
    public void addMatch(TokenWithConfidence tc) {
        if (tc != null && !tc.confidence.equals(Confidence.NONE)) {
            matches.add(tc);
        }
    }

    /**
     * Each path that stores a match returns early, so a matched token is neither tested as a
     * context word nor reported as unmatched.
     */
    @Override
    public void check(Token tok, SurroundingTextSetter textsetter) {
        if (pattern.willCheckToken()) {
            TokenWithConfidence tc = pattern.checkTok(tok, lastNContextWords);
            if (tc != null && !tc.confidence.equals(Confidence.NONE)) {
                matches.add(tc);
                textsetter.addMatch(tc);
                return;
            }
        } else {
            // A term longer than maxNumChars (100 by default) is never tried, and emptying the
            // window stops a multi-word match from spanning it.
            if (tok.term.length() > pattern.maxNumChars()) {
                lastNWords.clear();
                checkContextWord(tok);
                textsetter.addUnmatchedToken(tok);
                return;
            }

            Confidence conf = pattern.checkToken(tok.term);
            if (!conf.equals(Confidence.NONE)) {
                // A hit from checkToken still needs the validator; a rejection only bumps the
                // metric, and the token then goes on to the multi-word path.
                if (pattern.getValidator().validate(tok.term)) {
                    String redacted = pattern.redact(tok.termWithOriginalCaseAndPunct, 'X');
                    TokenWithConfidence twc = new TokenWithConfidence(tok, conf, redacted);
                    matches.add(twc); // fail fast : found match
                    textsetter.addMatch(twc);
                    lastNWords.clear();
                    return;
                } else {
                    numMatchesFailingVaidation++;
                }
            }

            // now check if current term is part of a term comprised of more than one word
            List<String> past = getLastNTerms(); //save past terms so we can pass as context
            // The window is copied before the current token is added, so maybePart sees only
            // earlier terms.
            addTokenToLastN(tok);

            // OK we have the last n terms we're looking at so let's check if they match now
            // We can discard them if there can be no potential match with them plus more words
            if (pattern.maybePart(tok.term, past)) {
                if (checkLastNTokens(textsetter)) {
                    return;
                }
                // if not don't discard because we may be building up a number of token matches with n max
            } else { // can't be part of pattern so discard oldest and keep up to n words
                // pop removes the head of the list, which is the oldest token.
                if (!lastNWords.isEmpty())
                {
                    lastNWords.pop();
                }
            }
        }

        // Reached whenever no match was stored, including when a willCheckToken pattern returns
        // null or NONE.
        checkContextWord(tok);
        textsetter.addUnmatchedToken(tok);
    }

    /**
     * Keeps at most getMaxTerms tokens by dropping the oldest; with max 3 and window [a, b, c],
     * adding d leaves [b, c, d].
     */
    private void addTokenToLastN(Token tok) {
        lastNWords.add(tok);
        if (lastNWords.size() > pattern.getMaxTerms()) {
            lastNWords.pop();
        }
    }

    /**
     * Each pass retries the remaining words and drops the oldest on failure; a success clears the
     * window and ends the loop. Because both result methods call this, the second call finds the
     * window already empty.
     */
    private void drainLastNWords(SurroundingTextSetter ts) {
        if (lastNWords.isEmpty()) {
            return;
        }

        // at the end the list holds between min and max terms, so keep checking
        // and dropping the oldest until it is empty
        while (!lastNWords.isEmpty()) {
            if (!checkLastNTokens(ts)) {
                lastNWords.pop();
            }
        }

        lastNWords.clear();
    }

    /**
     * Drains first so a match still pending in the window counts.
     */
    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        drainLastNWords(ts);
        return !matches.isEmpty();
    }

    /**
     * Each stored match becomes a result whose confidence is adjusted for context-word distance;
     * whitespace runs in the surrounding text collapse to one space before it is limited to 2000
     * characters.
     */
    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        drainLastNWords(ts);
        List<PatternMatchResult> ret = new ArrayList<>();;
        for (TokenWithConfidence tok : matches) {
            PatternMatchResult res = new PatternMatchResult(
                    pattern.getName(),
                    pattern.getDisplayName(tok.token),
                    tok.token.start, tok.token.end,
                    tok.token.termWithOriginalCaseAndPunct,
                    alterConfidenceForContext(tok).ordinal());

            String surroundingText = tok.getContextStr();

            //Only keep 2000 chars
            surroundingText = StringUtils.abbreviate(surroundingText.replaceAll("\\s+", " "), 2000);
            res.setSurroundingText(surroundingText);

            ret.add(res);
        }
        return ret;
    }

    /**
     * Records the start and end of the token that isMatch returns, if it returns one.
     */
    public void checkContextWord(Token tok) // local to te pattern
    {
        if (tok == null) {
            return;
        }

        Token cwTok = pattern.getContextWords().isMatch(tok, lastNContextWords);
        if (cwTok != null) {
            TokenMatchPosition match = new TokenMatchPosition();
            match.end = cwTok.end;
            match.start = cwTok.start;
            contextWordMatches.add(match);
        }
    }

    /**
     * Tries the buffered words as one phrase and returns whether a match was stored; on success
     * the match is reported and the window cleared. When min equals max only the full window is
     * tried; otherwise each suffix length from min upward is tried.
     */
    private boolean checkLastNTokens(SurroundingTextSetter textSetter) {
        boolean noMin = pattern.getMaxTerms() == pattern.getMinTerms();
        if (noMin) {
            // A lone word was already tried by itself in check.
            if (lastNWords.size() <= 1) {
                return false;
            }

            // just check with max number of tokens e.g exactly 3
            String toCheckLower = concatTokens(lastNWords);
            Confidence conf = pattern.checkToken(toCheckLower);
            if (!conf.equals(Confidence.NONE)) {
                if (pattern.getValidator().validate(toCheckLower)) {
                    // Applies only when min equals max; the variable-length branch below never
                    // lowers confidence this way.
                    if (pattern.decrementConfidenceForSpaceSeparatedMatches()) {
                        conf = decrementConfidence(conf);
                    }
                    String redacted = pattern.redact(getLastNWordsWithOrigCase(), 'X');
                    // The stored token spans from the first buffered word's start to the last
                    // one's end.
                    TokenWithConfidence twc = new TokenWithConfidence(
                            new Token(getLastNWordsWithOrigCase(), lastNWords.peek().start, lastNWords.peekLast().end),
                            conf, redacted);
                    matches.add(twc); // fail fast : found match
                    textSetter.addMatch(twc);
                    lastNWords.clear();
                    return true;
                } else {
                    numMatchesFailingVaidation++;
                }
            }
        } else {
            // check with min, min+1, ... maxNum    
            if (lastNWords.size() < pattern.getMinTerms()) {
                return false;
            }

            // Suffixes of the window are tried from shortest to longest. With min 2, max 4 and 3
            // buffered words, the last 2 words are tried, then all 3. The stored token and
            // redaction span only the matching suffix.
            for (int count = pattern.getMinTerms(); count <= pattern.getMaxTerms() && lastNWords.size() >= count; ++count) {
                List<Token> sub = lastNWords.subList(lastNWords.size() - count, lastNWords.size());
                String toCheckLower = concatTokens(sub);
                Confidence conf = pattern.checkToken(toCheckLower);
                if (!conf.equals(Confidence.NONE)) {
                    if (pattern.getValidator().validate(toCheckLower)) {
                        // Drops the older words so the window equals the matched suffix before the
                        // token and redaction are built.
                        while (lastNWords.size() > count) {
                            lastNWords.pop();
                        }
                        String redacted = pattern.redact(getLastNWordsWithOrigCase(), 'X');
                        TokenWithConfidence twc = new TokenWithConfidence(
                                new Token(getLastNWordsWithOrigCase(), lastNWords.peek().start, lastNWords.peekLast().end),
                                conf, redacted);
                        matches.add(twc); // fail fast : found match
                        textSetter.addMatch(twc);
                        lastNWords.clear();
                        return true;
                    } else {
                        // A rejected suffix bumps the metric and the loop moves on to the next
                        // longer suffix.
                        numMatchesFailingVaidation++;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Joins termWithPunct values for checkToken: the first token loses leading and the last loses
     * trailing punctuation via Token.stripStart and stripEnd, while inner tokens keep theirs. For
     * a one-token list only stripStart applies, since i == 0 is tested first.
     */
    private String concatTokens(List<Token> toks) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Token t : toks) {
            if (i > 0) {
                // The separator before a token is the comma that followed the previous token, or
                // a space.
                if (toks.get(i - 1).tokenHadCommaAfter) {
                    sb.append(',');
                } else {
                    sb.append(" ");
                }
            }

            if (i == 0) { // first token strip start
                sb.append(Token.stripStart(t.termWithPunct));
            } else if (i == toks.size() - 1) { // last token strip ending)                
                sb.append(Token.stripEnd(t.termWithPunct));
            } else {
                sb.append(t.termWithPunct);
            }

            ++i;
        }

        return sb.toString();
    }

    private List<String> getLastNTerms() {
        List<String> ret = new ArrayList<>();
        lastNWords.forEach(t -> ret.add(t.term));
        return ret;
    }

    /**
     * Same joining as concatTokens but over the window using original case, for the stored token
     * and its redaction.
     */
    private String getLastNWordsWithOrigCase() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int numLastNWords = lastNWords.size();
        for (Token t : lastNWords) {
            if (i > 0) {
                if (lastNWords.get(i - 1).tokenHadCommaAfter) {
                    sb.append(',');
                } else {
                    sb.append(" ");
                }

            }

            if (i == 0) { // first token strip start
                sb.append(Token.stripStart(t.termWithOriginalCaseAndPunct));
            } else if (i == numLastNWords - 1) { // last token strip ending)                
                sb.append(Token.stripEnd(t.termWithOriginalCaseAndPunct));
            } else {
                sb.append(t.termWithOriginalCaseAndPunct);
            }

            ++i;
        }

        return sb.toString();
    }

    /**
     * With no context words configured, confidence is unchanged; if some are configured but none
     * were seen, it drops one step. Otherwise the nearest gap sets HIGH or MEDIUM whatever the
     * starting level, so a match 50 characters from a context word becomes HIGH, and gaps over 200
     * drop one step.
     */
    private Confidence alterConfidenceForContext(TokenWithConfidence tok) {
        if (pattern.getContextWords().isEmpty()) {
            return tok.confidence;
        }

        if (contextWordMatches.isEmpty()) { // No context words at all
            return decrementConfidence(tok.confidence);
        }

        int distance = minDistance(tok.token); // calculate min distance to a context word

        if (distance <= DISTANCE_NEAR) {
            return Confidence.HIGH; // bump up confidence to high because super close to context word
        } else if (distance <= DISTANCE_FAR) {
            return Confidence.MEDIUM;
        }

        return decrementConfidence(tok.confidence);
    }

    /**
     * Use binary to sort of search for the minimum distance between the token
     * matc and context words. If text contains a lot of context words this
     * should improve performance
     *
     * @param t the matched token
     * @return the distance to the nearest context word
     */
    int minDistance(Token t) {
        // The probe uses the match's own span; for a match at 100 to 110 with context words at 20
        // to 40 and 150 to 160, the gaps are 60 and 40, so 40 is returned. A side with no
        // neighbour stays at Integer.MAX_VALUE.
        TokenMatchPosition a = new TokenMatchPosition();
        a.end = t.end;
        a.start = t.start;

        int distance1 = Integer.MAX_VALUE;
        int distance2 = Integer.MAX_VALUE;
        TokenMatchPosition high = contextWordMatches.higher(a);
        if (high != null) {
            distance1 = high.start - a.end;
        }

        TokenMatchPosition low = contextWordMatches.lower(a);
        if (low != null) {
            distance2 = a.start - low.end;
        }

        return Math.min(distance1, distance2);
    }

    /**
     * Moves one ordinal up, capped at the last Confidence value.
     */
    private Confidence incrementConfidence(Confidence confidence) {
        int conf = confidence.ordinal();
        final int max = Confidence.values().length - 1;

        ++conf;
        if (conf > max) {
            conf = max;
        }

        return Confidence.values()[conf];
    }

    /**
     * Moves one ordinal down but never below ordinal 1: ordinal 3 gives 2, and both 1 and 0 give
     * 1.
     */
    private Confidence decrementConfidence(Confidence confidence) {
        int conf = confidence.ordinal();
        --conf;
        if (conf < 1) {
            conf = 1;
        }

        return Confidence.values()[conf];
    }

    @Override
    public void compareHash(String otherHash) {
        pattern.compare(otherHash);
    }

    @Override
    public String redact(String match, char redactChar) {
        return pattern.redact(match, redactChar);
    }

    @Override
    public String getName() {
        return pattern.getName();
    }

    @Override
    public String getDisplayName() {
        return pattern.getDisplayName();
    }

    @Override
    public String getDescription() {
        return pattern.getDescription();
    }

    @Override
    public String getCountryCode() {
        return pattern.getCountryCode();
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return pattern.getSpecialPatternType();
    }

    @Override
    public boolean isSpecial() {
        return pattern.isSpecial();
    }

    @Override
    public boolean isComplex() {
        return pattern.isComplex();
    }

    /**
     * Counts the times checkToken returned a non-NONE confidence but the validator rejected the
     * text, for both single-word and multi-word attempts.
     */
    @Override
    public int getCountTokensPassRegexFailValidation() {
        return numMatchesFailingVaidation;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return pattern.getDefaultConfidenceLevel();
    }

    /**
     * Adds whatever the pattern returns, with no NONE or validator filtering here; the base
     * pattern throws UnsupportedOperationException unless a subclass overrides checkAllText.
     */
    @Override
    public void checkFullText(String text, SurroundingTextSetter ts) {
        matches.addAll(pattern.checkAllText(text, ts));
    }

    /**
     * The by-kind flags defer to the wrapped pattern when it also implements IPatternCheck;
     * otherwise a plain pattern counts only as by-token.
     */
    @Override
    public boolean isByTokenPattern() {
        if (pattern instanceof IPatternCheck) {
            IPatternCheck ip = (IPatternCheck) pattern;
            return ip.isByTokenPattern();
        }
        return true;
    }

    @Override
    public boolean isByFullTextPattern() {
        if (pattern instanceof IPatternCheck) {
            IPatternCheck ip = (IPatternCheck) pattern;
            return ip.isByFullTextPattern();
        }
        return false;
    }

    @Override
    public boolean isByHashPattern() {
        if (pattern instanceof IPatternCheck) {
            IPatternCheck ip = (IPatternCheck) pattern;
            return ip.isByHashPattern();
        }
        return false;
    }

    @Override
    public boolean isFilenamePattern() {
        if (pattern instanceof IPatternCheck) {
            IPatternCheck ip = (IPatternCheck) pattern;
            return ip.isFilenamePattern();
        }

        return false;
    }
}
