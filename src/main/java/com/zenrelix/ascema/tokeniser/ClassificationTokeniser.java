/*
 * Wraps a Lucene token stream built from ClassificationTokenizerFactory, so text is split into
 * runs of letters and digits. Callers loop on hasMoreTokens, which advances the stream, read each
 * position with getNextToken, and then call close. IOExceptions are logged, not thrown.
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

public class ClassificationTokeniser implements Closeable {

      private OffsetAttribute offsetAttribute;
      private CharTermAttribute charTermAttribute;
      private TokenStream stream;

      public ClassificationTokeniser(String str) {
            this(new StringReader(str));
      }

      public ClassificationTokeniser(StringReader reader) {
            try {
                  CustomAnalyzer analyser = CustomAnalyzer.builder()
                          .withTokenizer(ClassificationTokenizerFactory.class)
                          .build();
                  stream = analyser.tokenStream("content", reader);
                  // Lucene requires reset before the first incrementToken; the attributes added
                  // next are the ones incrementToken fills for each token.
                  stream.reset();
                  offsetAttribute = stream.addAttribute(OffsetAttribute.class);
                  charTermAttribute = stream.addAttribute(CharTermAttribute.class);
            } catch (IOException ex) {
                  Logger.getLogger(ClassificationTokeniser.class.getName()).log(Level.SEVERE, null, ex);
            }
      }

      public boolean hasMoreTokens() {
            try {
                  // Advances the stream; false means the input is used up or reading failed.
                  return stream.incrementToken();
            } catch (IOException ex) {
                  Logger.getLogger(ClassificationTokeniser.class.getName()).log(Level.SEVERE, null, ex);
            }
            return false;
      }

      @Override
      public void close() {
            try {
                  // end must come before close, as the TokenStream contract requires.
                  stream.end();
                  stream.close();
            } catch (IOException ex) {
                  Logger.getLogger(ClassificationTokeniser.class.getName()).log(Level.SEVERE, null, ex);
            }
      }

      public Token getNextToken() {
            // Reads the current attribute values without advancing, so it only has meaning after
            // hasMoreTokens returned true, and calling it twice returns equal tokens. Offsets are
            // character positions in the input, with the end exclusive.
            String token = charTermAttribute.toString();
            int startOffset = offsetAttribute.startOffset();
            int endOffset = offsetAttribute.endOffset();
            return new Token(token, startOffset, endOffset);
      }

}
