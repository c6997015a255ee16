package com.zenrelix.ascema.patternmatching.internal.contextwords;

import com.zenrelix.ascema.tokeniser.PatternsTokeniser;
import com.zenrelix.ascema.tokeniser.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextWordsTrie implements Serializable {

    private static final Logger LOG = Logger.getLogger(ContextWordsTrie.class.getName());

    private static final long serialVersionUID = 1L;

    private final Trie trie = new Trie();
    private int maxtokens; // contextword might be a complete phrase as supplied in constructor with lots of tokens
    /**
     * Starts at 100 so the first phrase of two or more tokens lowers it. If no such phrase exists
     * the suffix loop never runs.
     */
    private int mintokens = 100;
    private int numValues = 0;

    public ContextWordsTrie() {
        maxtokens = 0;
    }

    // builds a trie from a dictionary with one word per line
    public static ContextWordsTrie forDictionary(BufferedReader r) throws IOException {
        return new ContextWordsTrie(r);
    }

    private ContextWordsTrie(BufferedReader reader) throws IOException {

        String line;
        while ((line = reader.readLine()) != null) {
            addSingleWord(line);
            numValues++;
        }
        // each line is added as a single word, not tokenised into a phrase
        maxtokens = 2;
        mintokens = 2;
    }

    public ContextWordsTrie(Set<String> phraselist) {

        for (String phrase : phraselist) {
            addPhraseOrSingleWord(phrase);
            // Empty and untokenisable phrases are still counted.
            ++numValues;
        }
    }

    private void addSingleWord(String line) {
        if (line.isEmpty()) {
            return;
        }
        Token tok = new Token(line);
        trie.insert(tok);
    }

    private void addPhraseOrSingleWord(String phrase) {

        if (phrase.isEmpty()) {
            return;
        }

        LinkedList<Token> toks = new LinkedList<>();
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
            trie.insert(toks.get(0));
        } else {
            // a phrase is inserted as one token made of all its component tokens
            String full = getToksWithOrigCase(toks);
            Token t = new Token(full, toks.peek().start, toks.peekLast().end);
            trie.insert(t);
        }
        if (toks.size() > maxtokens) {
            maxtokens = toks.size();
        }
        if (toks.size() < mintokens && toks.size() > 1) {
            mintokens = toks.size();
        }
    }

    public int getNumValues() {
        return numValues;
    }
    
    // if the word as supplied is a complete context word, return it
    // if the word as supplied completes one or more of multi-words return one of those
    // else: null
    public Token isMatch(Token tok, LinkedList<Token> lastNWords) {
        if (isEmpty()) {
            return null;
        }
        lastNWords.add(tok);
        // Keeps the buffer no longer than the longest phrase, so the suffixes tried stay bounded.
        if (lastNWords.size() > maxtokens) {
            lastNWords.pop();
        }
        Token found = trie.find(tok.term);
        if (found != null) {
            tok.originalSearchTerm = found.termWithOriginalCaseAndPunct;
            return tok; // it's a complete context word, return it
        }
        // if not a complete context word, does it complete a phrase ending with the last words?
        // try successively shorter suffixes of the last words, down to the minimum phrase length
        if (lastNWords.size() > 1) {
            LinkedList<Token> toTry = new LinkedList<>(lastNWords);
            // Tries the longest suffix first. For example, with buffer [a,b,c] and mintokens 2, it
            // tries "a b c" and then "b c".
            while (toTry.size() >= this.mintokens) {
                found = trie.find(getLastNWords(toTry));
                if (found != null) {
                    Token ret = new Token(getLastNWordsWithOrigCase(toTry), 
                            toTry.peek().start, toTry.peekLast().end);
                    lastNWords.clear();
                    return ret;
                }
                toTry.removeFirst();
            }
        }
        return null;
    }
    
    public boolean isEmpty() {
        return numValues == 0;
    }

    private String getLastNWords(LinkedList<Token> lastNWords) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Token t : lastNWords) {
            if (i > 0) {
                sb.append(" ");
            }
            // Lookups use stripStart on each term, while stored phrases keep their punctuation, so
            // a trailing mark on an inner word must match exactly.
            sb.append(Token.stripStart(t.term));
            ++i;
        }
        return sb.toString();
    }

    private String getToksWithOrigCase(List<Token> toks) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Token t : toks) {
            if (!first) {
                builder.append(" ");
            }
            builder.append(t.termWithOriginalCaseAndPunct);
            first = false;
        }
        return builder.toString();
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
            } else if (i == numLastNWords -1) {
                sb.append(Token.stripEnd(t.termWithOriginalCaseAndPunct));
            } else {
                sb.append(t.termWithOriginalCaseAndPunct);
            }
            ++i;
        }
        return sb.toString();
        
    }
    
}
