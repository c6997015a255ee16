package com.zenrelix.ascema.patternmatching.internal.contextwords;

import com.zenrelix.ascema.tokeniser.Token;

/* Tuned for the ContextWordsTrie use case:
 * a complete list of dictionary values is added and then looked up.
*/
public class Trie {

    private final TrieNode root;

    public Trie() {
        this.root = new TrieNode();
    }

    public void insert(Token tok) {
        String word = tok.term;
        TrieNode current = root;

        for (int i = 0; i < word.length(); i++) {
            current
                    = current
                    .getChildren()
                    .computeIfAbsent(word.charAt(i), c -> new TrieNode());
        }
        
        current.setIsWord(tok);
        // The '*' test uses the original text because term may have lost its punctuation.
        if (tok.termWithOriginalCaseAndPunct.endsWith("*")) {
            TrieNode node = new TrieNode();
            // a '*' child marks a truncation: any word continuing past this
            // prefix matches the wildcard entry
            node.setIsWord(new Token(tok.term + "*"));
            // A '*' child marks a wildcard. Any word that carries on past this prefix matches it.
            current.getChildren().put('*', node);
        }
    }

    public Token find(String word) {
        TrieNode current = root;
        Token wildcard = null;
        
        // A word with no path, or one that ends on a node that is not a word, returns the nearest
        // wildcard on its path, or null.
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            TrieNode node = current.getChildren().get(ch);
            if (node == null) {
                // search for a truncated version here
                node = current.getChildren().get('*');
                if (null != node) {
                    return node.getToken();
                }
                return wildcard;
            }
            TrieNode star = current.getChildren().get('*');
            if (star != null) {
                wildcard = star.getToken();
            }
            current = node;
        }
        if (current.getToken() != null) {
            return current.getToken();
        }
        TrieNode star = current.getChildren().get('*');
        return star != null ? star.getToken() : wildcard;
    }
}
