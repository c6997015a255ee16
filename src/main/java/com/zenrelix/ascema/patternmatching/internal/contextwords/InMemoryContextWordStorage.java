/*
 * Keeps single context words and phrases in hash maps, and the hash code of every term they
 * contain in a roaring bitmap. ContextWords fills it and then calls doneWriting.
 */
package com.zenrelix.ascema.patternmatching.internal.contextwords;

import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class InMemoryContextWordStorage implements IContextWordStorage {

    // hash codes of every stored term, for a cheap check before the map lookups
    private final MutableRoaringBitmap bitmap = new MutableRoaringBitmap();
    /**
     * Maps a phrase's first term to every phrase starting with it, each phrase a token list of two
     * or more.
     */
    private final Map<String, List<List<Token>>> phrases;
    private final Map<String, Token> singleContextWords;
    private boolean written = false;
    /**
     * Largest token count stored: 1 once any single word is put, or the longest phrase length if
     * greater.
     */
    private int largestPhraseSize = 0;

    public InMemoryContextWordStorage() {
        this.phrases = new HashMap<>();
        this.singleContextWords = new HashMap<>();
    }
    
    @Override
    public boolean mightContain(int hashCode) {
        // True for every term put so far, but a different term with the same hash code also gives
        // true, so a map lookup must still confirm it.
        return bitmap.contains(hashCode);
    }    

    @Override
    public void putSingle(Token tok) {
        // A repeated term replaces the earlier token.
        singleContextWords.put(tok.term, tok);
        bitmap.add(tok.term.hashCode());
        if (this.largestPhraseSize == 0) {
            this.largestPhraseSize = 1;
        }
    }

    @Override
    public void putPhrase(List<Token> toks) {
        // toks at least 2
        if (null == phrases.get(toks.get(0).term)) {
            phrases.put(toks.get(0).term, new ArrayList<>());
        }
        phrases
                .get(toks.get(0).term)
                .add(toks);
        int size = toks.size();
        if (size > largestPhraseSize) {
            largestPhraseSize = size;
        }
        for (Token part : toks) {
            // Every word of a phrase is added, so mightContain is also true for its middle and
            // last words.
            bitmap.add(part.term.hashCode());
        }
    }

    @Override
    public int getNumValues() {
        // Counts distinct first terms, not phrases: two phrases sharing a first word add 1.
        return phrases.size() + singleContextWords.size();
    }

    @Override
    public Optional<Token> getSingle(String term) {
        Token tok = singleContextWords.get(term);
        if (null == tok) {
            return Optional.empty();
        }
        return Optional.of(tok);
    }

    @Override
    public Iterator<Token> singleValues() {
        return singleContextWords.values().iterator();
    }

    @Override
    public Optional<List<List<Token>>> getPhrasesBeginningWith(String term) {
        List<List<Token>> ret = phrases.get(term);
        if (null == ret) {
            return Optional.empty();
        }
        return Optional.of(ret);
    }

    @Override
    public boolean isEmpty() {
        return phrases.isEmpty() && singleContextWords.isEmpty();
    }

    @Override
    public boolean isWritten() {
        return written;
    }

    @Override
    public void doneWriting() {
        // Only sets the flag that isWritten reports; further puts are still accepted.
        this.written = true;
    }

    @Override
    public int getMaxPhraseLength() {
        return largestPhraseSize;
    }

}
