/*
 * Storage for context words: single terms looked up by term, multi-word phrases grouped by their
 * first term, a hash-code prefilter, a written flag and the longest phrase length.
 */
package com.zenrelix.ascema.patternmatching.internal.contextwords;

import com.zenrelix.ascema.tokeniser.Token;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public interface IContextWordStorage {

    void putSingle(Token tok);

    void putPhrase(List<Token> toks);

    Optional<Token> getSingle(String term);

    Iterator<Token> singleValues();

    Optional<List<List<Token>>> getPhrasesBeginningWith(String term);

    int getNumValues();

    boolean isEmpty();

    boolean isWritten();

    void doneWriting();

    int getMaxPhraseLength();

    boolean mightContain(int hashCode);

}
