/*
 * Recognises Portuguese NIF numbers as single tokens of exactly nine digits. build selects the
 * context words, the constructor passes them and a PortugeseNIFValidator to StatelessPatternBase,
 * and checkToken supplies the format test. The context words include both "Número" and the
 * unaccented "Numero", and all static sets are shared by every instance.
 */
package com.zenrelix.ascema.patternmatching.patterns.pt;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.PortugeseNIFValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Portugese NIF (tax identification number), composed of nine digits.
 */
public class PortugalNIF extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * Anchored at both ends, so nine digits inside a longer token do not match.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{9}$");
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        contextWords.add("Número");
        contextWords.add("NIF");
        contextWords.add("Numero");
        classifications.add("PII");
        classifications.add("Tax Identification Number");
        classifications.add("GDPR");
    }

    /**
     * Custom words, when present, fully replace the three defaults. Otherwise the static set is
     * passed on.
     */
    public static PortugalNIF build(PatternContextWords cw) {
        Set<String> cws = contextWords;
        if(cw.isHasWords()) {
            cws = cw.getWords();
        }
        return new PortugalNIF(cws);
    }

    private PortugalNIF(Set<String> cw) {
        super(new ContextWords(cw), new PortugeseNIFValidator(), 0, "PT");
    }

    @Override
    public Set<String> getDefaultContextWords() {
        // Returns the shared static set used as build's default.
        return contextWords;
    }


    @Override
    public Set<String> getTags() {
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term) {
        // Early exit before matching: "12345678" (eight characters) gives NONE here. "123456789"
        // gives MEDIUM. "1234567890" passes this test but fails the regex.
        if (term.length() < 9) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.MEDIUM;
        }
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        // Every term is refused as a fragment, so split numbers are not joined.
        return false;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.PT_NIF.toString();
    }

    @Override
    public String getDisplayName() {
        return "Numero Identificação Fiscal";
    }

    @Override
    public String getDescription() {
        return "Portugese NIF Code. Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
