/*
 * Lucene tokenizer factory holding one UnicodeWhitespaceOrCommaTokenizer; every create call
 * returns that same instance, and getTok exposes it so PatternsTokeniser can read the character
 * that ended the latest token.
 */
package com.zenrelix.ascema.tokeniser;

import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class PatternsTokenizerFactory extends TokenizerFactory {

      private final UnicodeWhitespaceOrCommaTokenizer tok;

      public PatternsTokenizerFactory(Map<String, String> args) {
            super(args);
            tok = new UnicodeWhitespaceOrCommaTokenizer();
      }

      @Override
      public Tokenizer create(AttributeFactory af) {
            return tok;
      }

      public UnicodeWhitespaceOrCommaTokenizer getTok() {
            return tok;
      }

}
