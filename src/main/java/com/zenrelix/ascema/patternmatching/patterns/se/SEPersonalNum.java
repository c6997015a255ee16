/*
 * Recognises Swedish personal identity numbers, either as one token or as a run of tokens.
 * checkToken tests a whole token against an anchored regex that allows up to two leading century
 * digits, six date digits, an optional '-' or '+', and four final digits. maybePart lets the base
 * class build a match from a six- or eight-digit first piece followed by a four-digit piece. build
 * chooses the context words, and the constructor passes them to StatelessPatternBase with a
 * SEPersonalNumValidator.
 */
package com.zenrelix.ascema.patternmatching.patterns.se;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.SEPersonalNumValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Swedish personal identity number: optional century digits, six date digits,
 * an optional '-' or '+' separator and four trailing digits.
 *
 */
public class SEPersonalNum extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * Matching tokens are 10 to 13 characters long: "8112189876", "811218-9876" and
     * "19811218+9876" all match. "811218 9876" cannot match as one token because a space is not an
     * allowed separator.
     */
    private static final Pattern pattern = Pattern.compile("^\\d{0,2}\\d{6}[-+]?\\d{4}$");
    private static final Set<String> contextWords = new HashSet<>();
    private static final Set<String> classifications = new HashSet<>();

    static {
        contextWords.add("Date of birth & No");
        contextWords.add("Identification");
        contextWords.add("Personnummer");
        contextWords.add("Personnr");
        contextWords.add("ID Number");
        contextWords.add("personal number");
        contextWords.add("samordningsnummer");
        contextWords.add("organisationsnummer");
        contextWords.add("samordningsnr");
        contextWords.add("organisationsnr");
        classifications.add("PII");
        classifications.add("National Identification Number");
        classifications.add("GDPR");
        classifications.add("Tax Identification Number");
        classifications.add("Social Security Number");
    }

    public static SEPersonalNum build(PatternContextWords cw) {
        Set<String> cws = contextWords;
        // Supplied words replace the ten defaults entirely rather than extending them.
        if(cw.isHasWords()) {
            cws = cw.getWords();
        }
        return new SEPersonalNum(cws);
    }

    private SEPersonalNum(Set<String> cw) {
        super(new ContextWords(cw), new SEPersonalNumValidator(), 2, "SE");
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
        // Ten is the shortest length the pattern accepts, so anything shorter is rejected without
        // running the regex.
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
        // With no earlier pieces, the term must match allDigits and be 6 or 8 characters long, for
        // example "811218" or "19811218". Once a piece is held, the next term must be exactly 4
        // characters, such as "9876".
        if (past.isEmpty()) {
            return RegexHelpers.allDigits.matcher(term).matches() && (term.length() == 6 || term.length() == 8);
        } else {
            return (RegexHelpers.allDigits.matcher(term).matches() && term.length() == 4);
        }
    }

    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        return true;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.SE_PN.toString();
    }

    @Override
    public String getDisplayName() {
        return "Swedish Personnummer";
    }

    @Override
    public String getDescription() {
        return "Swedish Personal Identity Number (personnummer, also covers samordningsnummer and organisationsnummer ) .Validated with checksum";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.MEDIUM;
    }

}
