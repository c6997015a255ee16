/*
 * Runs a user-supplied regular expression over a document's whole text, so matches can span the
 * whitespace and line breaks the tokeniser would split on. RegexPattern's factories route
 * expressions here when they hold such constructs. willCheckToken returns false and
 * isByFullTextPattern returns true, which keeps this pattern out of the per-token path.
 * checkAllText finds every match, wraps it as a HIGH-confidence token and has the
 * SurroundingTextSetter attach its context. Only java.util.regex is used here, unlike the
 * RE2J-first RegexPattern.
 */
package com.zenrelix.ascema.patternmatching.patterns;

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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.NotImplementedException;

public class RegexPatternFullText extends StatelessPatternBase implements IPatternCheck {

    private static final Logger LOG = Logger.getLogger(RegexPatternFullText.class.getName());    
    private static final long serialVersionUID = 1L;
    
    private Pattern pattern = null;
    private final String regexStr;
    private final String displayName;
    
    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isByFullTextPattern() {
        return true;
    }

    @Override
    public void compareHash(String otherHash) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public RegexPatternFullText() {
        super(new ContextWords(), new DummyValidator(), 0, "");
        regexStr = "";
        // The empty regex gives the no-argument form a compiled pattern; against text it finds a
        // zero-length match at every position.
        pattern = Pattern.compile(regexStr);
        displayName = "";
    }

    public RegexPatternFullText(String displayName, String regex) throws RegexPatternInvalidException {
        super(new ContextWords(), new DummyValidator(), 0, "");
        
        this.displayName = displayName;
        regexStr = regex;
        
        try {
            // A syntax error is logged as a warning and rethrown as RegexPatternInvalidException
            // with the same message.
            pattern = Pattern.compile(regex);        
        }
        catch (PatternSyntaxException ex) {
            LOG.log(Level.WARNING, "Failed to create regex {0}", ex.getMessage());
            throw new RegexPatternInvalidException(ex.getMessage());
        }        
    }
        
    public static StatelessPatternBase fromName(String name) throws RegexPatternInvalidException {
        // Parses the same format that getName writes: display name, the first ";", then the regex.
        // With no ";" the whole string is the regex.
        int index = name.indexOf(';');
        if (index == -1) {
            return new RegexPatternFullText("", name);
        }
        String displayName = name.substring(0, index);
        String regex = name.substring(index + 1); 
        return new RegexPatternFullText(displayName, regex);
    }
    
    @Override
    public String getName() {        
        // Uses the same format as RegexPattern.getName. Which class a name rebuilds into is
        // decided by the regex content in RegexPattern.getPatternCheckFromName.
        return BuiltInPatternNames.REGEX.toString() + displayName + ";" + regexStr;
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }
    
    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }
        
    @Override
    public boolean willCheckToken() {
        // don't include in normal single term pipeline as whitespace wouldn't be captured
        // and that's usually what will be matched on
        return false;
    }
    
    @Override
    public List<TokenWithConfidence> checkAllText(String text, SurroundingTextSetter ts) {        
        List<TokenWithConfidence> matches = new ArrayList<>();
        final Matcher matcher = pattern.matcher(text);
        // Each find resumes after the previous match, so matches never overlap and come in text
        // order. For "\d{3}\s\d{4}" over "call 555 1234 now", the one token is "555 1234", with
        // start 5 and end 13.
        while(matcher.find()) {
            final Token tok = new Token(matcher.group(), matcher.start(), matcher.end());
            final TokenWithConfidence twc = new TokenWithConfidence(tok, Confidence.HIGH, redact(tok.termWithOriginalCaseAndPunct, 'X'));
            // The setter receives the whole text along with the match so it can take the
            // surrounding text from it.
            ts.setSurroundingTextForFullTextMatch(twc, text);
            matches.add(twc);
        }        
        return matches;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This throws NotImplementedException, not UnsupportedOperationException like the other
     * unsupported methods, so a caller catching one will not catch the other.
     */
    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        // should use checkAllText instead
        throw new NotImplementedException("blah");
    }
    
    @Override
    protected Confidence checkToken(String term) {
        // matching is done on the full text in checkAllText
        throw new UnsupportedOperationException("Regex called with lowercase token");
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getDisplayName() {
        return displayName.isEmpty() ? "Regex" : displayName;
    }

    @Override
    public String getDescription() {
        return regexStr.isEmpty() ? "Custom Regular Expression, only single word patterns supported" : regexStr;
    }
    
    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.REGEX;
    }   

}
