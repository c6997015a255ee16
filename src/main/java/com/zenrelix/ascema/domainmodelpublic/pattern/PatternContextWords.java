/*
 * Wraps a set of context words for a pattern with a flag that records whether words were supplied.
 * empty() and the public constructor give a fresh empty set and false, while fromWords keeps the
 * given set and reports true.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class PatternContextWords implements Serializable {

    private static final long serialVersionUID = 1L;

    public static PatternContextWords fromWords(Set<String> words) {
        return new PatternContextWords(words);
    }

    public static PatternContextWords empty() {
        return new PatternContextWords();
    }


    private final boolean hasWords;
    private final Set<String> words;

    public PatternContextWords() {
        this.hasWords = false;
        this.words = new HashSet<>();
    }

    /**
     * Stores the caller's set reference without copying, so later changes show through; hasWords
     * is true even for an empty set.
     */
    PatternContextWords(Set<String> words) {
        this.words = words;
        hasWords = true;
    }

    public boolean isHasWords() {
        return hasWords;
    }

    public Set<String> getWords() {
        return words;
    }


    @Override
    public String toString() {
        // Joins with no separator in set iteration order: {"x","y"} prints "xy" or "yx".
        return this.words.stream().collect(Collectors.joining());
    }
}
