package com.zenrelix.ascema.patternmatching.internal.contextwords;

import com.zenrelix.ascema.tokeniser.PatternsTokeniser;
import com.zenrelix.ascema.tokeniser.Token;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Very much tuned to the use cases of this particular library. It assumes it
 * will learn all phrases on construction.
 *
 * Single words and phrases are kept in an in-memory storage; phrases are
 * looked up by their first term.
 *
 */
public class ContextWords implements Serializable {

    private static final Logger LOG = Logger.getLogger(ContextWords.class.getName());

    private static final long serialVersionUID = 1L;

    private final IContextWordStorage storage = new InMemoryContextWordStorage();
    private final int maxtokens;
    /**
     * If any phrase ends in '*', every single-word lookup becomes a linear scan and the hash
     * bitmap check is skipped.
     */
    private boolean usingWildcards = false;

    /**
     * Empty instance: maxtokens is 0 and isMatch always returns null because the storage is empty.
     */
    public ContextWords() {
        maxtokens = 0;
    }

    public ContextWords(Set<String> phraselist) {

        if (!storage.isWritten()) {
            for (String phrase : phraselist) {
                addPhraseOrSingleWord(phrase);
            }

            storage.doneWriting();
        }
        // The window of recent words is capped at the longest stored phrase, counted in tokens.
        this.maxtokens = storage.getMaxPhraseLength();
    }

    private void addPhraseOrSingleWord(String phrase) {
        if (phrase.isEmpty()) {
            return;
        }
        if (phrase.endsWith("*")) {
            usingWildcards = true;
        }
        List<Token> toks = new ArrayList<>();
        try (PatternsTokeniser tokeniser = new PatternsTokeniser(phrase)) {
            while (tokeniser.hasMoreTokens()) {
                Token t = tokeniser.getNextToken();
                toks.add(t);
            }
        }
        if (toks.isEmpty()) {
            LOG.log(Level.WARNING, "No tokens from {0}", phrase);
            return;
        }
        if (toks.size() == 1) {
            storage.putSingle(toks.get(0));
        } else {
            storage.putPhrase(toks);
        }
    }

    public int getNumValues() {
        return storage.getNumValues();
    }

    // if the word as supplied is a complete context word, return it
    // if the word as supplied completes one or more multi-words return one of those
    public Token isMatch(Token tok, LinkedList<Token> lastNWords) {
        
        if (null == tok) {
            return null;
        }

        if (isEmpty()) {
            return null;
        }

        lastNWords.add(tok);
        if (lastNWords.size() > maxtokens) {
            lastNWords.pop();
        }

        // maybe its a complete context word?
        if (usingWildcards || storage.mightContain(tok.term.hashCode())) {
            if (!usingWildcards) {
                Optional<Token> opt = storage.getSingle(tok.term);
                if (opt.isPresent()) {
                    tok.originalSearchTerm = opt.get().termWithOriginalCaseAndPunct;
                    return tok;
                }
            } else {
                // wildcards need a linear scan over all single words

                Iterator<Token> iter = storage.singleValues();
                while (iter.hasNext()) {
                    Token s = iter.next();
                    if (isWildcardMatchOrExactMatch(s.isIsWildcard(), s.term, tok.term)) {
                        tok.originalSearchTerm = s.termWithOriginalCaseAndPunct;
                        return tok;
                    }
                }
            }
        }

        // not a context word; check the phrases beginning with any of the last words
        return checkPhrases(lastNWords);
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }

    private Token checkPhrases(LinkedList<Token> lastNWords) {
        if (lastNWords.size() < 2) {
            return null;
        }
        // A phrase may start at any word in the buffer.
        for (int s = 0; s < lastNWords.size() - 1; s++) {
            Optional<List<List<Token>>> phrasesBeginningWith = storage.getPhrasesBeginningWith(lastNWords.get(s).term);
            if (!phrasesBeginningWith.isPresent()) {
                continue;
            }
            for (List<Token> cw : phrasesBeginningWith.get()) {
                // Phrases longer than the rest of the buffer cannot match yet.
                if (cw.size() <= lastNWords.size() - s) {
                    boolean found = true;
                    for (int i = 0; i < cw.size(); i++) {
                        if (!isWildcardMatchOrExactMatch(cw.get(i).isIsWildcard(), cw.get(i).term, lastNWords.get(s + i).term)) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        // The token returned for a phrase runs from the phrase's first word's start to
                        // its last word's end.
                        List<Token> matched = lastNWords.subList(s, s + cw.size());
                        Token ret = new Token(getLastNWordsWithOrigCase(new LinkedList<>(matched)),
                                matched.get(0).start, matched.get(cw.size() - 1).end);
                        // Clearing the words up to the end of the match stops them from matching again.
                        lastNWords.subList(0, s + cw.size()).clear();
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check for a wildcard match (the term starts with the context word) or an
     * exact match.
     *
     * @param isWildcard Is the left word a wildcard word
     * @param contextWord Left context word (String from the Token)
     * @param term Right term ( " " Token)
     * @return True if it's a match, else false
     */
    private boolean isWildcardMatchOrExactMatch(boolean isWildcard, String contextWord, String term) {
        if (isWildcard) {
            return term.startsWith(contextWord);
        }
        // exact match, term == contextWord
        return contextWord.equals(term);
    }

    private String getLastNWordsWithOrigCase(LinkedList<Token> lastNWords) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int numLastNWords = lastNWords.size();
        for (Token t : lastNWords) {
            if (i > 0) {
                sb.append(" ");
            }
            // strip punctuation at the start of the first and end of the last word
            if (i == 0) {
                sb.append(Token.stripStart(t.termWithOriginalCaseAndPunct));
            } else if (i == numLastNWords - 1) {
                sb.append(Token.stripEnd(t.termWithOriginalCaseAndPunct));
            } else {
                sb.append(t.termWithOriginalCaseAndPunct);
            }
            ++i;
        }
        return sb.toString();

    }

}
