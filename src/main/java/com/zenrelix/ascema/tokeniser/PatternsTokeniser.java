/*
 * Tokenises text on Unicode whitespace, commas, equals signs and control characters using
 * UnicodeWhitespaceOrCommaTokenizer. It records on each returned token whether a comma or an
 * equals sign ended it. It keeps a handle, read from the factory, to the exact tokenizer instance
 * the stream uses, because that instance holds the last character examined. Callers use it the
 * same way as ClassificationTokeniser: hasMoreTokens, getNextToken, then close.
 */
package com.zenrelix.ascema.tokeniser;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class PatternsTokeniser implements Closeable {

      private OffsetAttribute offsetAttribute;
      private CharTermAttribute charTermAttribute;
      private TokenStream stream;
      private UnicodeWhitespaceOrCommaTokenizer tokenizer;

      public PatternsTokeniser(String str) {
            this(new StringReader(str));
      }

      public PatternsTokeniser(StringReader reader) {
            try {
                  CustomAnalyzer analyser = CustomAnalyzer.builder()
                          .withTokenizer(PatternsTokenizerFactory.class)
                          .build();
                  // The factory returns this same instance from create, so lastChar read here
                  // reflects the stream built on the next line.
                  tokenizer = ((PatternsTokenizerFactory) analyser.getTokenizerFactory()).getTok();
                  stream = analyser.tokenStream("content", reader);
                  stream.reset();
                  offsetAttribute = stream.addAttribute(OffsetAttribute.class);
                  charTermAttribute = stream.addAttribute(CharTermAttribute.class);
            } catch (IOException ex) {
                  Logger.getLogger(PatternsTokeniser.class.getName()).log(Level.SEVERE, null, ex);
            }
      }

      public boolean hasMoreTokens() {
            try {
                  return stream.incrementToken();
            } catch (IOException ex) {
                  Logger.getLogger(PatternsTokeniser.class.getName()).log(Level.SEVERE, null, ex);
            }
            return false;
      }

      @Override
      public void close() {
            try {
                  stream.end();
                  stream.close();
            } catch (IOException ex) {
                  Logger.getLogger(PatternsTokeniser.class.getName()).log(Level.SEVERE, null, ex);
            }
      }

      public Token getNextToken() {
            String token = charTermAttribute.toString();
            int startOffset = offsetAttribute.startOffset();
            int endOffset = offsetAttribute.endOffset();
            Token ret = new Token(token, startOffset, endOffset);
            // Must run before the next hasMoreTokens call, since advancing overwrites lastChar.
            setTrailingIndicators(ret);
            return ret;
      }

      private void setTrailingIndicators(Token ret) {
            int comma = tokenizer.getLastChar();
            // 44 and 61 are the code points of ',' and '='. For "a,b" the token "a" ends on ','
            // and gets tokenHadCommaAfter. A token that runs to the end of input gets neither
            // flag, because lastChar is then one of its own characters.
            ret.tokenHadCommaAfter = comma == 44;
            ret.tokenHadEqualsAfter = comma == 61;
      }

}
