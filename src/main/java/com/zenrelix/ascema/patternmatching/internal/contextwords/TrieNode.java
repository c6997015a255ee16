package com.zenrelix.ascema.patternmatching.internal.contextwords;

import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashMap;
import java.util.Map;

/**
 * One character step of the Trie. A node that ends a stored word holds that word's token.
 */
public class TrieNode {

    /**
     * Handed out as is; callers add child nodes to this map directly.
     */
    private final Map<Character, TrieNode> children = new HashMap<>();

    private Token token;

    public Map<Character, TrieNode> getChildren() {
        return children;
    }

    /**
     * The token of the word ending here, or null when no stored word ends at this node.
     */
    public Token getToken() {
        return token;
    }

    /**
     * A second word ending at this node replaces the token. Null makes the node a non-end again.
     */
    public void setIsWord(Token tok) {
        this.token = tok;
    }
}
