/*
 * Recognises Spanish NIF codes as one token or as space-separated pieces, and passes candidates to
 * NIFValidator through the base class. A single token must be one letter or digit, seven digits
 * and one word character. It may have an optional space after the first character and an optional
 * dash or whitespace before the last. maybePart guides piece-by-piece assembly, and spaced matches
 * opt in to reduced confidence.
 */
package com.zenrelix.ascema.patternmatching.patterns.es;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.NIFValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NIF extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    
    private static final Pattern pattern;
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        pattern = Pattern.compile("^[a-z0-9]\\s?\\d{7}[-\\s]?\\w{1}$");
        contextWords.add("Número de Identificación Fiscal");
        contextWords.add("NIF");
        contextWords.add("NIE");
        classifications.add("PII");
        classifications.add("Tax Identification Number");
        classifications.add("GDPR");
    }

    public static NIF build(PatternContextWords cw) {
        Set<String> context = contextWords;
        if (cw.isHasWords()) {
            context = cw.getWords();
        }
        return new NIF(context);
    }

    private NIF(Set<String> cw) {
        super(new ContextWords(cw), new NIFValidator(), 3, "ES");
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
     * With its optional separators the regex spans nine to eleven characters, so anything under
     * nine is rejected first. Both x1234567l and 12345678z give HIGH, and so does x1234567-l. The
     * final \w also accepts a digit or an underscore.
     */
    @Override
    protected Confidence checkToken(String term) {
        if (term.length() < 9) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }

    /**
     * With one piece held, the term must be exactly seven digits. Otherwise it must be a single
     * lowercase letter or digit, so x, 1234567, l is accepted in turn.
     */
    @Override
    protected boolean maybePart(String term, List<String> past) {
        if (past.size() == 1) {
            return RegexHelpers.allDigits.matcher(term).matches() && term.length() == 7;
        }
        return term.matches("[a-z0-9]{1}");
    }
    
    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.ES_NIF.toString();
    }

    @Override
    public String getDisplayName() {
        return "Número de Identificación Fiscal";
    }

    @Override
    public String getDescription() {
        return "Spanish NIF Code ( From DNI or NIE ). Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
