/*
 * Declares a whole-text pattern registered under the built-in encrypted-file name that, as shown,
 * reports nothing. Its full-text check returns an empty list, it declines per-token checking and
 * never joins tokens, and it supplies no context words or tags. The descriptive members give a
 * HIGH default confidence and no special pattern type. Instances come from the public constructor
 * or from the two factories, neither of which takes any configuration.
 */
package com.zenrelix.ascema.patternmatching.patterns.encrypted;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.NotImplementedException;

public class EncryptedFilePattern extends StatelessPatternBase implements IPatternCheck {

    private static final Logger LOG = Logger.getLogger(EncryptedFilePattern.class.getName());
    private static final long serialVersionUID = 1L;

    /**
     * Returns a new empty set on each call, so the default context-word list is empty and a caller
     * that changes it affects no other call.
     */
    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<String>();
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reporting true here, together with willCheckToken returning false, marks this as a pattern
     * that looks at text as a whole rather than token by token.
     */
    @Override
    public boolean isByFullTextPattern() {
        return true;
    }

    @Override
    public void compareHash(String otherHash) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static EncryptedFilePattern build() {
        return new EncryptedFilePattern();
    }

    /**
     * The base receives an empty ContextWords and a DummyValidator, with 0 and an empty string for
     * its remaining arguments, so no context or validation settings can be configured here.
     */
    public EncryptedFilePattern() {
        super(new ContextWords(), new DummyValidator(), 0, "");
    }

    /**
     * The name argument is ignored, and every call returns a fresh default instance, just as build
     * does.
     */
    public static StatelessPatternBase fromName(String name) {
        return new EncryptedFilePattern();
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.ENCRYPTED_FILE.toString();
    }

    @Override
    public boolean willCheckToken() {
        return false;
    }

    /**
     * Produces a fresh empty list for any text, including empty text, so callers always receive a
     * mutable result that holds no matches.
     */
    @Override
    public List<TokenWithConfidence> checkAllText(String text, SurroundingTextSetter ts) {
        List<TokenWithConfidence> ret = new ArrayList<>();
        return ret;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        throw new NotImplementedException("blah");
    }

    @Override
    protected Confidence checkToken(String term) {
        throw new UnsupportedOperationException("Regex called with lowercase token");
    }

    /**
     * Always false, so no token is ever treated as part of a multi-token match.
     */
    @Override
    protected boolean maybePart(String term, List<String> pastI) {
        return false;
    }

    @Override
    public String getDisplayName() {
        return "Encrypted Files";
    }

    @Override
    public String getDescription() {
        return "Finds encrypted files";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.NONE;
    }

    private boolean entropyIsHigh(String text) {
        float HIGH = 7;
        if (text.isBlank()) {
            return false;
        }
        byte[] bytes = text.getBytes();
        int len = bytes.length;
        float[] counts = new float[256];
        for (byte b : bytes) {
            int pos = b + 128;
            counts[pos] += 1;
        }
        float entropy = 0;
        for (float count : counts) {
            if (count > 0) {
                float probability = count / len;
                entropy = (float) (entropy - (probability * Math.log(probability)));
            }
        }
        return entropy > HIGH;
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }
}
