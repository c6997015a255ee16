/*
 * Splits text into tokens made of letters and digits, ending each token at any other character,
 * and remembers the last character it examined.
 */
package com.zenrelix.ascema.tokeniser;

import org.apache.lucene.analysis.util.CharTokenizer;

public final class AlphaNumericTokenizer extends CharTokenizer {

      private int lastChar;

      public AlphaNumericTokenizer() {
            super(DEFAULT_TOKEN_ATTRIBUTE_FACTORY, 1024);
      }

      public int getLastChar() {
            return lastChar;
      }

      @Override
      protected boolean isTokenChar(int c) {
            lastChar = c;
            return Character.isLetterOrDigit(c);
      }

}
