/*
 * Recognises Spanish social security numbers either as one token or assembled from space-separated
 * pieces, and hands candidates to ESSSNValidator through the base class. A single token is tested
 * against a regex of two digits, seven or eight digits and two digits, with optional separators
 * and an optional trailing letter. maybePart tells the base which piece may come next, and this
 * class asks for lower confidence on such spaced matches.
 */
package com.zenrelix.ascema.patternmatching.patterns.es;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.ESSSNValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESSSN extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    
    private static final Pattern pattern;

    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        pattern = Pattern.compile("^\\d{2}[/ -]?\\d{7,8}[/ -]?\\d{2}[a-z]?$");
        contextWords.add("Seguridad Social");
        contextWords.add("NSS");
        contextWords.add("SS");
        classifications.add("PII");
        classifications.add("Social Security Number");
        classifications.add("GDPR");
    }

    public static ESSSN build(PatternContextWords cw) {
        Set<String> context = contextWords;
        if (cw.isHasWords()) {
            context = cw.getWords();
        }
        return new ESSSN(context);
    }

    private ESSSN(Set<String> cw) {
        super(new ContextWords(cw), new ESSSNValidator(), 3, "ES");
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return contextWords;
    }

    @Override
    public Set<String> getTags() {
        return classifications;
    }

    /**
     * The regex needs at least eleven characters and allows up to fifteen, so shorter terms are
     * turned away early. For example, 28/1234567/40, which is thirteen characters long, gives
     * HIGH.
     */
    @Override
    protected Confidence checkToken(String term) {
        if (term.length() < 11) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }

    /**
     * The size of past tells which piece is expected. With one piece already held, the term must
     * be the middle group, as in 28 then 1234567. With none or two held, it must be two digits, so
     * 28, 1234567, 40 is accepted piece by piece.
     */
    @Override
    protected boolean maybePart(String term, List<String> past) {
        // The middle group has seven or eight digits, the outer groups two digits
        if(past.size()==1) {
            return RegexHelpers.allDigits.matcher(term).matches() && (term.length()==7 || term.length()==8);
        }
        
        return RegexHelpers.allDigits.matcher(term).matches() && term.length()==2;
    }
    
    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.ES_SSN.toString();
    }

    @Override
    public String getDisplayName() {
        return "Número de Seguridad Social";
    }

    @Override
    public String getDescription() {
        return "Spanish Social Security Number. Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
