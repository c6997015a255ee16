/*
 * Scores nine-digit numbers written as groups of 2-3-3-1, with or without separators, at MEDIUM
 * and hands them to RGValidator through StatelessPatternBase. checkToken strips non-digits and
 * rejects values that fail to parse as a long or that StringUtils.allSameDigits flags. It then
 * needs exactly nine stripped digits and a match of the raw token against the grouping pattern.
 * maybePart lets 2-, 3- and 9-digit tokens count as fragments. The build factory supplies either
 * the caller's context words or the static defaults.
 */
package com.zenrelix.ascema.patternmatching.patterns.br;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.patterns.CountryCode;
import com.zenrelix.ascema.patternmatching.validator.RGValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RGNumber extends StatelessPatternBase {
    
    private static final long serialVersionUID = 1L;

    /**
     * The unescaped dots match any single character, so "12.345.678-9", "12 345 678 9" and
     * "123456789" all match; the last separator is limited to a dot or hyphen, and the final group
     * is one digit.
     */
    private static final Pattern pattern = 
            Pattern.compile("^\\d{2}.?\\d{3}.?\\d{3}[.-]?\\d{1}$");
    
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();
    
    static {
        contextWords.add("Registro Geral");
        contextWords.add("General Registry");
        contextWords.add("cédula de identidade");
        contextWords.add("carteira de identidade");
        contextWords.add("Brazilian");
        contextWords.add("identity card");
        contextWords.add("national identity");
       
        
        classifications.add("National Identification Number");        
        classifications.add("PII");
        classifications.add("Social Security Number");
    }

    public static RGNumber build(PatternContextWords cw) {
        Set<String> context = contextWords;
        if (cw.isHasWords())
            context = cw.getWords();
        
        return new RGNumber(context);
    }
    
    private RGNumber(Set<String> cw) {
        super(new ContextWords(cw), new RGValidator(), 3, CountryCode.BRAZIL.getCode());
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
        
        // Example: "12.345.678-9" strips to "123456789", which parses and has 9 digits, and the
        // raw token matches the pattern, so the result is MEDIUM.
        String value = getTrimNumbersFromData(term);
        if (isValidNumber(value)) {
            // The loose separators can themselves be digits, so "12345678901" matches the pattern;
            // its 11 stripped digits fail this check and give NONE.
            if(value.length() == 9) {
                Matcher matcher = pattern.matcher(term);
                if (matcher.matches()) {
                    return Confidence.MEDIUM;
                }
            }
        }
        return Confidence.NONE;
    }
    
    /**
     * Null, empty, non-digit and out-of-range input all make parseLong throw, which maps to false;
     * a leading sign is accepted by parseLong.
     */
    private boolean isValidNumber(String value) {
        try {
            long num = Long.parseLong(value);
            return !StringUtils.allSameDigits(num);
        } catch (NumberFormatException nfe) {
            // contains non digits
            return false;
        }
    }
    
    /**
     * Removes every non-digit character; null is returned unchanged.
     */
    private String getTrimNumbersFromData(String term) {
        String regex = "\\D";
        if (term != null) {
            term = term.replaceAll(regex, "");
        }
        return term;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        if (isValidNumber(term)) {
            int termLen = term.length();
            if (termLen > 11) {
                term = getTrimNumbersFromData(term);
            }
            if (termLen == 3 || termLen == 2 || termLen == 9)
                return RegexHelpers.allDigits.matcher(term).matches();
        }
        return false;
    }

    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.BR_RG.toString();
    }
    
    @Override
    public String getDisplayName() {
        return "RG number";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public String getDescription() {
        return "Registro Geral/General Registry";
    }

}
