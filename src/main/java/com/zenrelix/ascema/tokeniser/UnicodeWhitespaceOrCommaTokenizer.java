/*
 * Splits text into tokens at Unicode whitespace, commas, equals signs and ISO control characters,
 * and records each character it examines so a caller can tell which delimiter ended a token.
 */
package com.zenrelix.ascema.tokeniser;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.analysis.util.UnicodeProps;

public final class UnicodeWhitespaceOrCommaTokenizer extends CharTokenizer {

      private static final int comma = ','; //commas and equals separate tokens
      private static final int equals = '=';
      private int lastChar;

      public UnicodeWhitespaceOrCommaTokenizer() {
            super(DEFAULT_TOKEN_ATTRIBUTE_FACTORY, 1024);
      }

      public int getLastChar() {
            return lastChar;
      }

      @Override
      protected boolean isTokenChar(int c) {
            // Set before the test, so once a token ends this holds the delimiter that ended it.
            lastChar = c;
            return !UnicodeProps.WHITESPACE.get(c) && c != comma && c != equals && !Character.isISOControl(c); //whitespace, commas, equals and control characters end a token
      }

}
