/*
 * Builds a context window for each matched token: words before it, its redacted form, and words
 * after it. In streaming use, addMatch and addUnmatchedToken take tokens in text order and share a
 * buffer of recent tokens and a list of matches still short of context. Each new word goes to
 * every match in that list until the match's count runs out. setSurroundingTextForFullTextMatch
 * instead cuts the window out of the whole text by character offsets.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.tokeniser.Token;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An instance of this class expects to traverse text in sequence and set
 * surrounding text for any tokens passed to it for the required number of
 * following tokens
 *
 */
public class SurroundingTextSetter {

    /**
     * The count of 15 in TokenWithConfidence is 7 before, the match and 7 after, so addMatch
     * charges 7 plus 1.
     */
    private static final int NUM_CONTEXT_WORDS = 7;

    /**
     * Matches still waiting for following words; addWordToSurroundingText drops each one once its
     * count reaches zero.
     */
    private final List<TokenWithConfidence> matchesToDecorate = new ArrayList<>();

    /**
     * Recent tokens in text order, capped at 12 by addWord; matches are held here in redacted
     * form.
     */
    private final LinkedList<Token> lastnTokens = new LinkedList<>();
    /**
     * Original matched term, punctuation included, mapped to its redacted form; only the full-text
     * path reads it back.
     */
    private final Map<String, String> rawToRedacted = new HashMap<>();

    private Token lastSeen = null;

    public SurroundingTextSetter() {
    }

    public synchronized void addMatch(TokenWithConfidence tc) {
        // Must run first, so that buffered tokens ending after the match start never reach this
        // match's before-context.
        replaceNTokensIfNeeded(tc);
        rawToRedacted.put(tc.getToken().getOrigTermWithPunctuation(), tc.getRedactedMatch());
        List<String> last7 = getLast7Tokens();
        // Charged as 7 even when fewer words exist: 3 words at the text start still leave 15 - 7 -
        // 1 = 7 words to collect after.
        tc.addWords(last7, NUM_CONTEXT_WORDS);
        tc.addWord(tc.getRedactedMatch());
        // Keeps the match's offsets, so later overlap checks see its span, and lowers each X of
        // the redacted text to x.
        Token redacted = new Token(tc.getRedactedMatch().replace("X", "x"), tc.getToken().start, tc.token.end);
        addWord(redacted);
        this.lastSeen = tc.token;
        // Added only after addWord, so this match does not get its own redacted form twice, while
        // earlier pending matches do get it.
        matchesToDecorate.add(tc);
    }

    public synchronized void addUnmatchedToken(Token tok) {
        // For example, a match covering 10-15 followed by an unmatched token 10-15 is skipped, so
        // the span is not added twice.
        if (null != lastSeen && (lastSeen.start == tok.start || lastSeen.end == tok.end)) {
            return;
        }
        addWord(tok);
        this.lastSeen = tok;
    }

    private void replaceNTokensIfNeeded(TokenWithConfidence tc) {
        ListIterator<Token> iter = lastnTokens.listIterator();
        while (iter.hasNext()) {
            Token t = iter.next();
            // Tokens ending at or before the match start stay; any overlapping or later one, such
            // as 26-34 for a match starting at 30, is removed.
            if (t.start < tc.getToken().start && t.end <= tc.getToken().start) {
                continue;
            }
            iter.remove();
            // Each removal takes back one word from every pending match and raises its needed
            // count by one.
            for (TokenWithConfidence twc : matchesToDecorate) {
                twc.removeLast();
            }
        }
    }

    private void addWord(Token word) {
        this.lastnTokens.addLast(word);
        if (this.lastnTokens.size() > 12) {
            this.lastnTokens.removeFirst();
        }
        addWordToSurroundingText(word.getOrigTermWithPunctuation());
    }

    private void addWordToSurroundingText(String word) {
        ListIterator<TokenWithConfidence> iter = matchesToDecorate.listIterator();
        while (iter.hasNext()) {
            TokenWithConfidence twc = iter.next();

            twc.addWord(word);

            if (!twc.needsMoreContext()) {
                iter.remove();
            }
        }
    }

    private List<String> getLast7Tokens() {
        LinkedList<String> ret = new LinkedList<>();
        // Walks back from the newest token and prepends, so up to 7 words come out in text order.
        Iterator<Token> iter = this.lastnTokens.descendingIterator();
        for (int i = 0; iter.hasNext() && i < NUM_CONTEXT_WORDS; i++) {
            ret.addFirst(iter.next().getOrigTermWithPunctuation());
        }
        return ret;
    }

    public synchronized void setSurroundingTextForFullTextMatch(TokenWithConfidence tc, String text) {
        try {
            rawToRedacted.put(tc.getToken().getOrigTermWithPunctuation(), tc.getRedactedMatch());
            StringReader reader = new StringReader(text);
            int loc = tc.token.start;
            // A StringReader's mark starts at 0, so each reset rewinds to the text start before a
            // helper skips to its offset.
            reader.reset();
            int startoffset = getPreviousWords(reader, loc);
            reader.reset();
            int endoffset = getNextWords(reader, tc.token.end);
            // Caps the window at 150 characters; for example, offsets 40 to 230 become 40 to 190.
            if (endoffset - startoffset > 150) {
                endoffset = startoffset + 150;
            }
            char[] chars = new char[endoffset - startoffset];
            reader.reset();
            reader.skip(startoffset);
            reader.read(chars, 0, endoffset - startoffset);
            String surroundingText = new String(chars);
            String[] splited = surroundingText.split("\\s+");
            // any surrounding words that were themselves matched need redaction too:
            // if a word is in the raw-to-redacted map, replace it with the map value
            for (int i = 0; i < splited.length; i++) {
                if (rawToRedacted.containsKey(splited[i])) {
                    splited[i] = rawToRedacted.get(splited[i]);
                }
            }
            // Charged by the number of words found; this match is not put in the pending list, so
            // it gets no later words.
            tc.addWords(Arrays.asList(splited), splited.length);
        } catch (IOException ex) {
            // On a read failure the match gets no context words, though its raw-to-redacted pair
            // stays recorded.
            Logger.getLogger(SurroundingTextSetter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Steps back one character at a time from the token start, down to 50 characters back or the
     * text start. Each whitespace run counts once, and the eighth run returns the offset just
     * after it. For example, a start of 20 sets the floor at 0.
     */
    private int getPreviousWords(StringReader reader, int loc) throws IOException {
        int foundwords = 0;
        int i = loc;
        int maxchars = i - 50;
        if (maxchars < 0) {
            maxchars = 0;
        }
        reader.skip(loc);
        int character = 0;
        while (character > -1 && i > maxchars) {
            character = reader.read();
            if (Character.isWhitespace(character)) {
                foundwords++;
                if (foundwords > NUM_CONTEXT_WORDS) {
                    return i + 1; // found all
                }
                // StringReader accepts negative skips; -2 undoes the read and moves one character
                // further back.
                reader.skip(-2);
                --i;

                while (i > maxchars && Character.isWhitespace(reader.read())) {
                    --i;
                    reader.skip(-2);
                }
            }
            if (i > maxchars) {
                reader.skip(-2);
                --i;
            }
        }
        return i;
    }

    /**
     * Find the end offset.
     *
     * @param reader The stringreader for this document
     * @param loc The end-of-token index location
     * @return The end offset. Not necessarily the start of a word - doesn't
     * matter.
     * @throws IOException
     */
    private int getNextWords(StringReader reader, int loc) throws IOException {
        // Reads forward up to 50 characters or the text end, counting whitespace runs once; the
        // eighth run returns that whitespace's own offset.
        int i = loc;
        int character = 0;
        int foundwords = 0;
        int maxchars = loc + 50;
        reader.skip(loc);
        while (character >= 0 && i <= maxchars) {
            character = reader.read();
            // i only advances on a real character, so at the text end it stays at the text length.
            if (character > -1) {
                i++;
            }
            if (Character.isWhitespace(character)) {
                foundwords++;
                if (foundwords > NUM_CONTEXT_WORDS) {
                    return i - 1;
                }
                character = reader.read();
                if (character > -1) {
                    ++i;
                }
                while (character > -1 && i <= maxchars && Character.isWhitespace(character)) {
                    character = reader.read();
                    if (character > -1) {
                        ++i;
                    }
                }
            }
        }
        return i;
    }
}
