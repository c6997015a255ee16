/*
 * Recognises Polish NIP numbers as single tokens of exactly ten digits. build chooses the context
 * words, the private constructor passes them to StatelessPatternBase together with a
 * PLNipValidator, and checkToken supplies the format test that yields MEDIUM or NONE. The context
 * words, tags and names are static data shared by every instance.
 */
package com.zenrelix.ascema.patternmatching.patterns.pl;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.PLNipValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Polish tax identification number (NIP).
 *
 * Composed of ten digits, validated with a checksum.
 */
public class PLNip extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    private static final Pattern pattern = Pattern.compile("^\\d{10}$");
    /**
     * Default context words, filled once in the static block and used by every instance built
     * without custom words.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        contextWords.add("NIP");
        contextWords.add("identyfikacji");
        contextWords.add("podatkowej");
        contextWords.add("numer");
        classifications.add("PII");
        classifications.add("Tax Identification Number");
        classifications.add("GDPR");
    }

    /**
     * Custom words replace the defaults entirely rather than extending them. When cw reports no
     * words, the shared static set is used.
     */
    public static PLNip build(PatternContextWords cw) {
        Set<String> cws = contextWords;
        if(cw.isHasWords()) {
            cws = cw.getWords();
        }
        return new PLNip(cws);
    }

    private PLNip(Set<String> cw) {
        super(new ContextWords(cw), new PLNipValidator(), 0, "PL");
    }

    @Override
    public Set<String> getDefaultContextWords() {
        // Returns the static set itself, the same object build uses as its default.
        return contextWords;
    }


    @Override
    public Set<String> getTags() {
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term) {
        // Cheap exit before the regex: "123456789" (nine characters) returns NONE here.
        // "1234567890" reaches the matcher and gives MEDIUM. "12345678901" passes this check but
        // fails the anchored ten-digit pattern.
        if (term.length() < 10) {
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
        // Declines every term as a fragment, so a number split across several tokens is never
        // assembled.
        return false;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.PL_NIP.toString();
    }

    @Override
    public String getDisplayName() {
        return "Numer Identyfikacji Podatkowej";
    }

    @Override
    public String getDescription() {
        return "Polish National Identity Number. Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
