/*
 * Recognises Spanish ordinary passport numbers inside single tokens using one precompiled regular
 * expression, with no checksum step since a DummyValidator is handed to the base class. build uses
 * the caller's context words when they are supplied and otherwise the shared default set of
 * passport and country terms. The PII, passport and GDPR tags are returned for every instance.
 */
package com.zenrelix.ascema.patternmatching.patterns.es;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESPassport extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    private static final Pattern pattern;

    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        // Four alphanumeric characters followed by four or five digits
        pattern = Pattern.compile("^[a-z0-9]{4}\\d{4,5}$");
        contextWords.add("Passport");
        contextWords.add("Pasaporte");
        contextWords.add("Espana");
        contextWords.add("Espa\u00f1a");
        contextWords.add("Spain");
        classifications.add("PII");
        classifications.add("Passport Number");
        classifications.add("GDPR");
    }

    /**
     * When cw has no words, the static default set itself is passed on, so every such instance
     * shares that one set.
     */
    public static ESPassport build(PatternContextWords cw) {
        Set<String> context = contextWords;
        if (cw.isHasWords()) {
            context = cw.getWords();
        }
        return new ESPassport(context);
    }

    private ESPassport(Set<String> cw) {
        super(new ContextWords(cw), new DummyValidator(), 0, "ES");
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
     * Terms shorter than eight characters are rejected before the regex runs, since the regex
     * needs eight or nine characters anyway. For example, ab121234 and ab1212345 give MEDIUM,
     * while ab12123 gives NONE. The character class is lowercase only, so AB121234 does not match.
     */
    @Override
    protected Confidence checkToken(String term) {
        if (term.length() < 8) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.MEDIUM;
        }
        return Confidence.NONE;
    }

    /**
     * A passport number must sit in one token, so no adjacent tokens are joined.
     */
    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.ES_PASSPORT.toString();
    }

    @Override
    public String getDisplayName() {
        return "Pasaporte Ordinario";
    }

    @Override
    public String getDescription() {
        return "Spanish Ordinary Passport (Pasaporte Ordinario).";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

}
