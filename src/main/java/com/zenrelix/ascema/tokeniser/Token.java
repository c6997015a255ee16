/*
 * Holds one piece of text in three forms: as given, lowercased, and lowercased with leading and
 * trailing punctuation stripped, along with its offsets and a wildcard flag. The tokenisers create
 * it and may then set the trailing comma or equals flags, which getOrigTermWithPunctuation adds
 * back. equals and hashCode compare the same set of fields.
 */
package com.zenrelix.ascema.tokeniser;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

public class Token implements Serializable {

      private static final long serialVersionUID = 1L;

      /**
       * Characters removed from both ends of term; '*' is among them, so a wildcard "foo*" gets
       * term "foo" while isWildcard stays true.
       */
      private static final String PUNCTUATION = "!\"',;:.-_?)([]>*#{}\\/";
      private static final int INDEX_NOT_FOUND = -1;
      public boolean tokenHadCommaAfter;
      public boolean tokenHadEqualsAfter;
      public final String termWithOriginalCaseAndPunct;
      public final String termWithPunct;
      public final String term;
      public final int start;
      public final int end;
      public String originalSearchTerm = "";
      private final boolean isWildcard;

      /**
       * Example: "(Hello)," gives termWithPunct "(hello)," and term "hello". Lowercasing uses
       * Locale.ROOT, so the result does not depend on the default locale.
       */
      public Token(String termWithPunct, int start, int end) {
            isWildcard = termWithPunct.endsWith("*");
            this.termWithOriginalCaseAndPunct = termWithPunct;
            this.termWithPunct = termWithPunct.toLowerCase(Locale.ROOT);
            term = strip(this.termWithPunct);
            this.start = start;
            this.end = end;
      }

      /**
       * Keyword form: term is lowercased but not stripped, and end is length minus one, so "abc"
       * gives start 0 and end 2.
       */
      public Token(String keyword) {
            isWildcard = keyword.endsWith("*");
            this.term = keyword.toLowerCase(Locale.ROOT);
            termWithOriginalCaseAndPunct = keyword;
            termWithPunct = this.term;
            start = 0;
            end = keyword.length() - 1;
      }

      public String getOrigTermWithPunctuation() {
            // The comma flag is checked first, so if both flags were set only ',' is appended;
            // "Foo" with tokenHadCommaAfter returns "Foo,".
            if (tokenHadCommaAfter) {
                  return this.termWithOriginalCaseAndPunct + ",";
            }
            if (tokenHadEqualsAfter) {
                  return this.termWithOriginalCaseAndPunct + "=";
            }
            return this.termWithOriginalCaseAndPunct;
      }

      /**
       * Is this term a wildcard? Yes if it ends in '*'.
       *
       * @return true if the term ends in '*'
       */
      public boolean isIsWildcard() {
            return isWildcard;
      }

      private String strip(String str) {
            if (isEmpty(str)) {
                  return str;
            }
            return stripEnd(stripStart(str));
      }

      public static String stripStart(final String str) {
            if (str == null || str.isEmpty()) {
                  return str;
            }
            final int strLen = str.length();
            int start = 0;
            // Stops at the first character not in PUNCTUATION; a string made only of punctuation
            // becomes empty.
            while (start != strLen && PUNCTUATION.indexOf(str.charAt(start)) != INDEX_NOT_FOUND) {
                  start++;
            }

            return str.substring(start);
      }

      public static String stripEnd(final String str) {
            if (str == null) {
                  return null;
            }
            int end = str.length();
            if (end == 0) {
                  return str;
            }
            // Walks back from the end; "..a.b.." becomes "a.b.." after stripStart and "a.b" after
            // this, so inner punctuation is kept.
            while (end != 0 && PUNCTUATION.indexOf(str.charAt(end - 1)) != INDEX_NOT_FOUND) {
                  end--;
            }
            return str.substring(0, end);
      }

      private boolean isEmpty(final CharSequence cs) {
            return cs == null || cs.length() == 0;
      }

      @Override
      public int hashCode() {
            // Uses the same fields as equals, which leaves out tokenHadEqualsAfter, so equal
            // tokens hash alike. The public mutable flags and originalSearchTerm take part, so set
            // them before using a token as a hash key.
            int hash = 3;
            hash = 53 * hash + (this.tokenHadCommaAfter ? 1 : 0);
            hash = 53 * hash + Objects.hashCode(this.termWithOriginalCaseAndPunct);
            hash = 53 * hash + Objects.hashCode(this.termWithPunct);
            hash = 53 * hash + Objects.hashCode(this.term);
            hash = 53 * hash + this.start;
            hash = 53 * hash + this.end;
            hash = 53 * hash + Objects.hashCode(this.originalSearchTerm);
            hash = 53 * hash + (this.isWildcard ? 1 : 0);
            return hash;
      }

      @Override
      public boolean equals(Object obj) {
            if (this == obj) {
                  return true;
            }
            if (obj == null) {
                  return false;
            }
            if (getClass() != obj.getClass()) {
                  return false;
            }
            final Token other = (Token) obj;
            if (this.tokenHadCommaAfter != other.tokenHadCommaAfter) {
                  return false;
            }
            if (this.start != other.start) {
                  return false;
            }
            if (this.end != other.end) {
                  return false;
            }
            if (this.isWildcard != other.isWildcard) {
                  return false;
            }
            if (!Objects.equals(this.termWithOriginalCaseAndPunct, other.termWithOriginalCaseAndPunct)) {
                  return false;
            }
            if (!Objects.equals(this.termWithPunct, other.termWithPunct)) {
                  return false;
            }
            if (!Objects.equals(this.term, other.term)) {
                  return false;
            }
            if (!Objects.equals(this.originalSearchTerm, other.originalSearchTerm)) {
                  return false;
            }
            return true;
      }

}
