package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.LinkedList;
import java.util.List;

/**
 * Container class for a matched token, and what we know about
 * it - the confidence we have for that match and its redacted form.
 *
 * Also a modifiable context window (the words before and after the match),
 * which will be filled in upon a successful match
 *
 */
public class TokenWithConfidence {

    public final Token token;
    public final Confidence confidence;
    private final String redactedMatch;

    /**
     * Holds the words before the match, the match itself and the words after it, in text order.
     */
    private final LinkedList<String> context;

    /**
     * Counts the words still needed. Removing words gives slots back, and the count can go below
     * zero after addWords.
     */
    private int needsContext = 15; // 7 words before, the match, 7 words after

    public TokenWithConfidence(Token token, Confidence confidence, String redactedMatch) {
        this.token = token;
        this.confidence = confidence;
        this.redactedMatch = redactedMatch;
        this.context = new LinkedList<>();
    }

    public Token getToken() {
        return this.token;
    }

    public Confidence getConfidence() {
        return this.confidence;
    }

    public String getRedactedMatch() {
        return this.redactedMatch;
    }

    public String getContextStr() {
        return String.join(" ", context);
    }

    /**
     * Add a single word to the end of the value's context
     *
     * @param word Single word to add to the end
     */
    public void addWord(String word) {
        context.add(word);
        this.needsContext--;
    }

    /**
     * contextToRemove is charged against the needed count on its own, so it can differ from
     * words.size(), for example when fewer than seven preceding words exist.
     */
    public void addWords(List<String> words, int contextToRemove) {
        context.addAll(words);
        this.needsContext -= contextToRemove;
    }

    public boolean needsMoreContext() {
        return this.needsContext > 0;
    }

    /**
     * Undoes one addWord. The caller must ensure the context is not empty, otherwise LinkedList
     * throws.
     */
    void removeLast() {
        context.removeLast();
        this.needsContext++;
    }
}
