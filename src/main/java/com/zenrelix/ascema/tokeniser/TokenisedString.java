/*
 * Builds a space-separated string of the stripped, lowercased terms of tokens; for example,
 * "Hello, World!" becomes "hello world" through the classification tokeniser, and text with no
 * letters or digits gives an empty string.
 */
package com.zenrelix.ascema.tokeniser;

public class TokenisedString {

      public static TokenisedString toTokenisedStringForClassification(String str) {
            ClassificationTokeniser tokeniser = new ClassificationTokeniser(str);
            TokenisedString ret = new TokenisedString();
            while (tokeniser.hasMoreTokens()) {
                  ret.addToken(tokeniser.getNextToken());
            }
            return ret;
      }

      private final StringBuilder builder = new StringBuilder();
      private boolean first = true;

      private TokenisedString() {
      }

      public void addToken(Token t) {
            // first suppresses the separator before the first term only.
            if (!first) {
                  builder.append(" ");
            } else {
                  first = false;
            }
            builder.append(t.term);
      }

      @Override
      public String toString() {
            return builder.toString();
      }

}
