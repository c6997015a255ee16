/*
 * Wraps a set of classification label strings with a flag that records whether labels were
 * supplied. empty() and the public constructor give a fresh empty set and false, while fromWords
 * keeps the given set and reports true.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ClassificationLabels implements Serializable {

    private static final long serialVersionUID = 1L;

    public static ClassificationLabels fromWords(Set<String> words) {
        return new ClassificationLabels(words);
    }

    public static ClassificationLabels empty() {
        return new ClassificationLabels();
    }


    private final boolean hasLabels;
    private final Set<String> labels;

    public ClassificationLabels() {
        this.hasLabels = false;
        this.labels = new HashSet<>();
    }

    /**
     * Stores the caller's set reference without copying, so later changes show through; hasLabels
     * is true even for an empty set.
     */
    ClassificationLabels(Set<String> words) {
        this.labels = words;
        hasLabels = true;
    }

    public boolean isHasLabels() {
        return hasLabels;
    }

    public Set<String> getLabels() {
        return labels;
    }


    @Override
    public String toString() {
       // Joins with no separator in set iteration order: {"a","b"} prints "ab" or "ba".
       return this.labels.stream().collect(Collectors.joining());
    }
}
