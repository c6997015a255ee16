/*
 * Detects bank identifier codes, either as one token or split across up to three tokens, and tags
 * them as banking numbers. A single token must pass the length check and the regex in checkToken.
 * A split form is assembled term by term through maybePart, which judges each term by how many
 * terms have already been accepted. The constructor attaches SwiftValidator, and build lets caller
 * context words replace the defaults.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.SwiftValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Swift extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;    
    /**
     * Expects four letters, then two letters, then two to five letters or digits. An optional
     * space, hyphen or one of the listed dash characters may follow each of the first two groups.
     * "ABCDGB2L", "ABCDGB2LXXX" and "ABCD-GB-2L" all match.
     */
    private static final Pattern pattern = Pattern.compile("^[a-zA-Z]{4}[ \\-\\u2011\\u2212\\u2013\\u2014]?[a-zA-Z]{2}[ \\-\\u2011\\u2212\\u2013\\u2014]?[a-zA-Z0-9]{2}[a-zA-Z0-9]{0,3}$");
    
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        contextWords.add("SWIFT");
        contextWords.add("Business Identifier Code");
        contextWords.add("BIC");
        contextWords.add("Business Entity Identifier");
        contextWords.add("BEI");
        contextWords.add("bank");
        contextWords.add("interbank");

        classifications.add(Tags.BANKING);
    }

    public static Swift build(PatternContextWords cw) {
        Set<String> context = contextWords;
        // Caller-supplied words replace the defaults rather than extending them.
        if (cw.isHasWords()) {
            context = cw.getWords();
        }        
        return new Swift(context);
    }
    
    private Swift(Set<String> cw) {
        // Up to three tokens: the bank, country and location groups that maybePart accepts.
        super(new ContextWords(cw), new SwiftValidator(), 3, "");
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return contextWords;
    }
    
    @Override
    public Set<String> getTags() {
        return classifications;
    }
    
    @Override
    protected Confidence checkToken(String term) {
        // Eight is the shortest form without separators: four plus two plus two.
        if (term.length() < 8) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }
        
    @Override
    protected boolean maybePart(String term, List<String> past) {
        // past holds the terms already accepted, so "ABCD GB 2L" is checked as four letters, then
        // two letters, then two letters or digits. A three-character trailing group in its own
        // token fails, since every term after the first two must also be two characters.
        if (past.isEmpty()) {
            // 4 characters bank; 
            // only letters
            return term.length() == 4 && RegexHelpers.allLetters.matcher(term).matches();
        }
        else if (past.size() == 1) {
            // 2 characters; 
            // only letters
            return term.length() == 2 && RegexHelpers.allLetters.matcher(term).matches();
        }
        else {
            // 2 characters;
            // letters and numbers
            return term.length() == 2 && RegexHelpers.allAlphaNumeric.matcher(term).matches();            
        }     
    }
    
    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.SWIFT.toString();
    }
    
    @Override
    public String getDisplayName() {
        return "SWIFT Code";
    }
    
    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public String getDescription() {
        return "ISO 9362 defined Business Identifier Codes (also known as SWIFT-BIC, BIC code, SWIFT ID or SWIFT code)";
    }
}
