/*
 * Recognises Polish PESEL numbers as single tokens of exactly eleven digits. build picks either
 * the supplied context words or the static defaults. The private constructor hands them, with a
 * PLPesilValidator, to StatelessPatternBase, and checkToken gives the base class MEDIUM for an
 * eleven-digit token and NONE otherwise. Tags and context words are static sets shared by all
 * instances.
 */
package com.zenrelix.ascema.patternmatching.patterns.pl;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.PLPesilValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Polish PESEL personal identification number, composed of eleven digits.
 *
 */
public class PLPesel extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    private static final Pattern pattern = Pattern.compile("^\\d{11}$");
    /**
     * Default context words, filled once by the static block below.
     */
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        contextWords.add("PESEL");
        contextWords.add("dowód");
        contextWords.add("osobisty");
        contextWords.add("numer");
        classifications.add("PII");
        classifications.add("Tax Identification Number");
        classifications.add("GDPR");
        classifications.add("National Identification Number");
    }

    /**
     * Supplied words replace the defaults rather than being added to them. Only when cw has no
     * words is the static set used.
     */
    public static PLPesel build(PatternContextWords cw) {
        Set<String> cws = contextWords;
        if(cw.isHasWords()) {
            cws = cw.getWords();
        }
        return new PLPesel(cws);
    }

    private PLPesel(Set<String> cw) {
        super(new ContextWords(cw), new PLPesilValidator(), 0, "PL");
    }

    @Override
    public Set<String> getDefaultContextWords() {
        // The same static set object build falls back on, not a copy.
        return contextWords;
    }


    @Override
    public Set<String> getTags() {
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term) {
        // Shorter terms skip the regex: "1234567890" (10 characters) is rejected here.
        // "12345678901" matches and gives MEDIUM. A 12-digit term passes this check but fails the
        // anchored pattern.
        if (term.length() < 11) {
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
        // No term is accepted as part of a multi-token number, so only whole tokens can match.
        return false;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.PL_PESEL.toString();
    }

    @Override
    public String getDisplayName() {
        return "Polish PESEL";
    }

    @Override
    public String getDescription() {
        return "Polish PESEL number used as tax number and personal Id. Validated with checksume";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
