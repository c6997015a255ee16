/*
 * Detects MAC addresses written as a single token of six colon-separated hex groups and tags them
 * as PII. build chooses the context words, either the caller's or the static defaults, and passes
 * them to the private constructor. The base class then runs checkToken on each term. maybePart
 * refuses every term, so an address split across several tokens is never assembled.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class MacAddr extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    /**
     * Each of the six groups takes one or two hex digits in either case, and the match is anchored
     * at both ends. So "0:1a:2B:3c:4d:5e" matches, while dash-separated or seven-group forms do
     * not; the longest match is 17 characters.
     */
    private static final Pattern pattern = Pattern.compile("^(?:(?:[0-9a-fA-F]{1,2}):(?:[0-9a-fA-F]{1,2}):(?:[0-9a-fA-F]{1,2}):(?:[0-9a-fA-F]{1,2}):(?:[0-9a-fA-F]{1,2}):(?:[0-9a-fA-F]{1,2}))$");
    
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        contextWords.add("mac address");
        contextWords.add("hardware address");
        contextWords.add("physical address");
        contextWords.add("hwaddr");
        contextWords.add("ether");
        contextWords.add("ethernet");
        contextWords.add("BSSID");

        classifications.add(Tags.PII);
    }

    public static MacAddr build(PatternContextWords cw) {
        Set<String> context = contextWords;
        // Caller-supplied words replace the defaults entirely rather than adding to them.
        if (cw.isHasWords()) {
            context = cw.getWords();
        }        
        return new MacAddr(context);
    }
    
    private MacAddr(Set<String> contextWords) {
        super(new ContextWords(contextWords), new DummyValidator(), 0, "");
    }

    @Override
    public Set<String> getDefaultContextWords() {
        // Returns the shared static set itself, not a copy.
        return contextWords;
    }

    @Override
    public Set<String> getTags() {
        return classifications;
    }

    
    @Override
    protected Confidence checkToken(String term) {
        // shortest form is six single hex digits with five ':' separators, 11 characters
        if (term.length() < 11) {
            return Confidence.NONE;
        }
        
        // Any well-formed address yields MEDIUM, the same level getDefaultConfidenceLevel reports.
        if (pattern.matcher(term).matches()) {
            return Confidence.MEDIUM;
        }
        return Confidence.NONE;
    }
        
    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.MAC_ADDR.toString();
    }
    
    @Override
    public String getDisplayName() {
        return "MAC Addresses";
    }
    
    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

    @Override
    public String getDescription() {
        return "MAC Addresses.";
    }

}
