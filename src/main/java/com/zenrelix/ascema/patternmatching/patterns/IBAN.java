/*
 * Recognises International Bank Account Numbers as a stateless token pattern. checkToken judges
 * one term by its two leading characters and by its length once non-word characters are removed.
 * maybePart decides whether a term may open, or continue, a number split across tokens. The
 * IBANValidator and an empty ContextWords go to StatelessPatternBase, and every instance returns
 * the same static tag set.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.StringUtils;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.IBANValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IBAN extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * Built once in the static block; getTags returns this one set to every caller rather than a
     * copy.
     */
    private static final Set<String> classifications;

    static {
        classifications = new HashSet<>();
        classifications.add("PII");
        classifications.add("Banking Number");
    }

    public static IBAN build() {
        return new IBAN();
    }

    public IBAN() {
        super(new ContextWords(), new IBANValidator(), 8, "");
    }

    @Override
    public Set<String> getTags() {
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term) {
        // Anything shorter than a country code is rejected before the country-code lookup, which
        // guarantees substring(0, 2) cannot fail.
        if (term.length() < 2) {
            return Confidence.NONE;
        }
        // The two leading characters must be a country code known to IBANValidator, and that code
        // then fixes the expected length.
        String cc = term.substring(0, 2);
        if (!IBANValidator.isCountryCode(cc)) {
            return Confidence.NONE;
        } else {
            int length = IBANValidator.correctLength(cc);
            // The length is taken after StringUtils.removeNonWordCharacters, not on the raw term.
            // If correctLength gives 22 for a code, a term that reduces to 22 characters scores
            // HIGH, and one that reduces to 21 or 23 scores NONE.
            if (length != StringUtils.removeNonWordCharacters(term).length()) {
                return Confidence.NONE;
            } else {
                return Confidence.HIGH;
            }
        }
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        // The first fragment needs at least four characters, which also keeps substring(0, 2) in
        // range, and must open with a country code. Once a fragment has been accepted, every later
        // term is accepted here unchecked.
        if (past.isEmpty()) {
            if (term.length() < 4) {
                return false;
            }
            String cc = term.substring(0, 2);
            return IBANValidator.isCountryCode(cc);
        }
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.IBAN.toString();
    }

    @Override
    public String getDisplayName() {
        return "IBAN";
    }

    @Override
    public String getDescription() {
        return "Matches International Bank Account Number (IBAN), the numbers can be separated by spaces or hyphens. Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

}
