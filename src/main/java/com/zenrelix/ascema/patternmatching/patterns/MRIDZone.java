/*
 * Detects the three-line, 30-character machine-readable zone of ID cards, either as one token or
 * as line-sized fragments. checkToken accepts three 30-character runs of word characters or '<',
 * with an optional single whitespace character between runs. maybePart accepts a lone 30-character
 * line. MRIDZoneValidator is handed to StatelessPatternBase. checkToken scores a shape match HIGH,
 * while the pattern's default level is MEDIUM.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.MRIDZoneValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MRIDZone extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    private final Pattern pattern = Pattern.compile("^[\\w<]{30}\\s?[\\w<]{30}\\s?[\\w<]{30}$");

    private static final Set<String> classifications;

    static {
        classifications = new HashSet<>();
        classifications.add("PII");
        classifications.add("Passport Number");
        classifications.add("GDPR");
    }

    public static MRIDZone build() {
        return new MRIDZone();
    }

    private MRIDZone() {
        super(new ContextWords(), new MRIDZoneValidator(), 3, "");
    }

    @Override
    protected Confidence checkToken(String term) {
        // Ninety is the length with no separators, and with both separators the longest possible
        // match is 92 characters, so shorter terms skip the regex.
        if (term.length() < 90) {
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
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return classifications;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        // Each fragment is judged on its own and past is ignored. Java's default '\w' covers only
        // ASCII letters, digits and underscore, so a line holding an accented letter fails.
        return term.matches("[\\w<]{30}");
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.MR_ID_CARD.toString();
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

    @Override
    public String getDisplayName() {
        return "Machine Readable ID Card Zone";
    }

    @Override
    public String getDescription() {
        return "Machine-Readable Zone type 1, ID cards and passport cards ( 3 lines of 30 characters ). Validated with checksum";
    }
}
