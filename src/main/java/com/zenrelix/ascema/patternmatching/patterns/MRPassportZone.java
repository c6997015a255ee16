/*
 * Detects the two-line, 44-character machine-readable zone of passports, whole or as line-sized
 * fragments. checkToken accepts two 44-character runs of word characters or '<', with one optional
 * whitespace character between them. maybePart accepts a single such run regardless of earlier
 * parts. MRPassportZoneValidator is handed to StatelessPatternBase. checkToken scores a shape
 * match HIGH, though the pattern's default level is MEDIUM.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.MRPassportZoneValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MRPassportZone extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * '<' is listed beside '\w' because it is not a word character; 44 characters, a space and 44
     * more, 89 in all, is the longest term that matches.
     */
    private static final Pattern pattern = Pattern.compile("^[\\w<]{44}\\s?[\\w<]{44}$");

    private static final Set<String> classifications;

    static {
        classifications = new HashSet<>();
        classifications.add("PII");
        classifications.add("Passport Number");
        classifications.add("GDPR");
    }

    public static MRPassportZone build() {
        return new MRPassportZone();
    }

    private MRPassportZone() {
        super(new ContextWords(), new MRPassportZoneValidator(), 2, "");
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return classifications;
    }

    @Override
    protected Confidence checkToken(String term) {
        // Eighty-eight is the length of the two lines with no separator, the shortest term the
        // regex can match.
        if (term.length() < 88) {
            return Confidence.NONE;
        }
        Matcher matcher = pattern.matcher(term);
        if (matcher.matches()) {
            return Confidence.HIGH;
        } else {
            return Confidence.NONE;
        }
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        // matches needs the whole term to fit, so a 45-character run, or one containing '-', is
        // rejected.
        return term.matches("[\\w<]{44}");
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.MR_PASS_ZONE.toString();
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

    @Override
    public String getDisplayName() {
        return "Machine Readable Passport Zone";
    }

    @Override
    public String getDescription() {
        return "Machine-Readable Zone of a type 3 travel document ( 2 lines of 44 characters ). Validated with checksum";
    }
}
