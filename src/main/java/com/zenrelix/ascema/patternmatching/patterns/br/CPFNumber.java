/*
 * Scores eleven-digit numbers written as groups of 3-3-3-2, with or without separators, at MEDIUM
 * and hands them to CPFValidator through StatelessPatternBase. checkToken strips non-digits and
 * rejects anything that fails to parse as a long or that StringUtils.allSameDigits flags. It then
 * needs both exactly eleven stripped digits and a match of the raw token against the grouping
 * pattern. maybePart lets 2-, 3- and 11-digit tokens count as fragments. The build factory
 * supplies either the caller's context words or the static defaults.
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
import com.zenrelix.ascema.patternmatching.validator.CPFValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPFNumber extends StatelessPatternBase {
    
    private static final long serialVersionUID = 1L;

    /**
     * The unescaped dots match any single character, so "123.456.789-09", "123 456 789 09" and
     * "12345678909" all match; only the last separator is limited to a dot or hyphen.
     */
    private static final Pattern pattern = 
            Pattern.compile("^\\d{3}.?\\d{3}.?\\d{3}[.-]?\\d{2}$");
    
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();
    
    static {
        contextWords.add("Cadastro de Pessoas Físicas");
        contextWords.add("Brazilian Federal Revenue");
        contextWords.add("CPF");
        contextWords.add("tax");
        
        classifications.add("National Identification Number");
        classifications.add("PII");
        classifications.add("Tax Identification Number");
        classifications.add("Social Security Number");
    }

    public static CPFNumber build(PatternContextWords cw) {
        Set<String> context = contextWords;
        if (cw.isHasWords())
            context = cw.getWords();
        
        return new CPFNumber(context);
    }
    
    private CPFNumber(Set<String> cw) {
        super(new ContextWords(cw), new CPFValidator(), 3, CountryCode.BRAZIL.getCode());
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
        // Example: "123.456.789-09" strips to "12345678909", which parses, has 11 digits, and the
        // raw token matches the pattern, so the result is MEDIUM.
        String value = getTrimNumbersFromData(term);
        if (isValidNumber(value)) {
            // Needed because the loose separators can also be digits: "1234567890123" matches the
            // pattern, but its 13 stripped digits fail this check and give NONE.
            if(value.length() == 11) {
                Matcher matcher = pattern.matcher(term);
                if (matcher.matches()) {
                    return Confidence.MEDIUM;
                }
            }
        }
        return Confidence.NONE;
    }


    /**
     * Long.parseLong throws NumberFormatException on null, empty, non-digit and out-of-range
     * input, so each of these gives false; note that parseLong also accepts a leading sign.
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
     * Removes every non-digit character, so "123.456" becomes "123456"; null is returned
     * unchanged.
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
            if (termLen == 3 || termLen == 2 || termLen == 11)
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
        return BuiltInPatternNames.BR_CPF.toString();
    }    
    
    @Override
    public String getDisplayName() {
        return "CPF number";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

    @Override
    public String getDescription() {
        return "Brazilian Federal Revenue/CPF Number";
    }

}
