/*
 * Lucene tokenizer factory that holds one AlphaNumericTokenizer and hands back that same instance
 * from every create call, exposing it through getTok so a caller can read its state.
 */
package com.zenrelix.ascema.tokeniser;

import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class ClassificationTokenizerFactory extends TokenizerFactory {

      private final AlphaNumericTokenizer tok;

      public ClassificationTokenizerFactory(Map<String, String> args) {
            super(args);
            tok = new AlphaNumericTokenizer();
      }

      @Override
      public Tokenizer create(AttributeFactory af) {
            return tok;
      }

      public AlphaNumericTokenizer getTok() {
            return tok;
      }

}
