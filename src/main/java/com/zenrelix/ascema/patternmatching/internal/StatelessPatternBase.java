/*
 * Base for patterns that judge text without keeping state; StatefulPatternWrapper holds the
 * scanning state and calls into it. Subclasses supply checkToken for a single or joined multi-word
 * string and maybePart to say whether a term, given the preceding terms, could belong to a
 * multi-word match. The base holds the context words, validator, country code and the minimum and
 * maximum number of words per match. Defaults leave whole-token checking off and hash comparison
 * empty, and full-text checking throws, each for subclasses to override. Equality and hash code
 * depend only on class and display name.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class StatelessPatternBase implements IDisplayPattern {
    private static final long serialVersionUID = 5674753065586413549L;

    private final String countryCode;
    private final ContextWords contextWords;
    private final int maxTerms;
    private final int minTerms;
    
    protected final IValidator validator;
    /**
     * The wrapper never tries terms longer than maxNumChars, which defaults to this, and empties
     * its window when it meets one.
     */
    private static final int MAX_TOKEN_SIZE = 100;

    /**
     * Receives one term or several joined by spaces or commas; returning NONE means no match.
     */
    protected abstract Confidence checkToken(String strLowerCase);

    protected abstract boolean maybePart(String term, List<String> previousTerms);
    
    /**
     * When true, the wrapper lowers confidence one step for multi-word matches, but only when min
     * and max terms are equal.
     */
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return false;
    }  
    
    public boolean isStateless() {
        return true;
    }
    
    /**
     * When true, the wrapper hands each whole token to checkTok instead of using the term and
     * window logic.
     */
    protected boolean willCheckToken() {
        return false;
    }
    
    public int maxNumChars() {
        return MAX_TOKEN_SIZE; 
    }

    public List<TokenWithConfidence> checkAllText(
        String text,
        SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    protected TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords)
    {
        return null;
    }

    /**
     * Fixed word count: min equals max, so the wrapper tries only the full window.
     */
    public StatelessPatternBase(ContextWords cw, IValidator validator, int nwords, String cc) {
        this.contextWords = cw;
        this.validator = validator;
        minTerms = nwords;
        maxTerms = nwords;
        countryCode = cc;
    }

    /**
     * Argument order is max before min.
     */
    public StatelessPatternBase(ContextWords cw, IValidator validator, int max, int min, String cc) {
        this.contextWords = cw;
        this.validator = validator;
        maxTerms = max;
        minTerms = min;
        countryCode = cc;
    }

    /**
     * One character becomes a single mask character. Under 8 characters the first is kept and
     * later letters and ASCII digits are masked, leaving punctuation, so "AB-12" gives "AX-XX".
     * From 8 upward all but the last 4 are masked, so "1234567890" gives "XXXXXX7890".
     */
    public String redact(String match, char redactChar) {
        if (match.length() == 1) {
            return Character.toString(redactChar);
        }
        
        if (match.length() < 8) {
            char[] mask = new char[match.length() - 1];
            Arrays.fill(mask, redactChar);            
            return match.substring(0, 1) + match.substring(1).replaceAll("[a-zA-Z0-9]", Character.toString(redactChar));
        } 
 
        // Mask all but the last 4 chars
        char[] mask = new char[match.length() - 4];
        Arrays.fill(mask, redactChar);
        return new String(mask) + match.substring(match.length() - 4);        
    }
   
    @Override
    public String getCountryCode() {
        return countryCode;
    }

    public ContextWords getContextWords() {
        return contextWords;
    }

    public int getMaxTerms() {
        return maxTerms;
    }

    public int getMinTerms() {
        return minTerms;
    }

    public IValidator getValidator() {
        return validator;
    }
    
    /**
     * For normal we don't use the token to determine the display name but some
     * classes override this to vary there display name based on the token
     * matched, so we're passing in the token.

     * @param match the token match
     * @return the display name
     */
    public String getDisplayName(Token match) {
        return getDisplayName();
    }
    
    public void compare(String otherHash) {
        
    }

    /**
     * Uses only the display name, consistent with equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + getDisplayName().hashCode();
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
        
        // An exact class check, so a subclass instance never equals a parent instance even with
        // the same display name.
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final StatelessPatternBase other = (StatelessPatternBase) obj;        
        if (!getDisplayName().equals(other.getDisplayName())) {
            return false;
        }
        return true;
    }
}
