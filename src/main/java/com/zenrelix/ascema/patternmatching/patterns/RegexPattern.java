/*
 * Wraps a user-supplied regular expression that is matched against one token at a time. The static
 * factories inspect the expression and hand anything that needs text across token boundaries to
 * RegexPatternFullText instead. Construction compiles with RE2J when it can and falls back to
 * java.util.regex otherwise. checkTok then uses whichever engine compiled the expression.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;
import com.google.re2j.Pattern;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class RegexPattern extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    private Pattern fastPattern = null;
    private java.util.regex.Pattern pattern = null;
    private final String regexStr;
    private final String displayName;

    /**
     * Escapes for whitespace, input anchors and the multiline flag only make sense over running
     * text. So "\d{3}\s\d{4}" goes full-text, while "ORD-\d+" stays per token. The test is a plain
     * substring search, so these sequences count wherever they appear in the string.
     */
    private static boolean useFullText(String nameOrRegex) {
        return nameOrRegex.contains("\\s")
                || nameOrRegex.contains("\\A")
                || nameOrRegex.contains("\\G")
                || nameOrRegex.contains("\\z")
                || nameOrRegex.contains("\\Z")
                || nameOrRegex.contains("?m");
    }

    public static IDisplayPattern getDisplayPattern(String displayName, String regex) throws RegexPatternInvalidException {
        if (useFullText(regex)) {
            return new RegexPatternFullText(displayName, regex);
        }
        return new RegexPattern(displayName, regex);
    }

    public static StatelessPatternBase getPatternCheckFromName(String name) throws RegexPatternInvalidException {
        if (useFullText(name)) {
            return RegexPatternFullText.fromName(name);
        }
        return fromName(name);
    }

    public RegexPattern() {
        super(new ContextWords(), new DummyValidator(), 0, "");
        regexStr = "";
        // The empty regex is compiled with the Java engine, which leaves fastPattern null, so
        // checkTok uses pattern and matches only an empty term.
        pattern = java.util.regex.Pattern.compile(regexStr);
        displayName = "";
    }

    /**
     * Afterwards exactly one of fastPattern and pattern is non-null, and checkTok relies on this
     * to choose the engine.
     */
    private RegexPattern(String displayName, String regex) throws RegexPatternInvalidException {
        super(new ContextWords(), new DummyValidator(), 0, "");

        this.displayName = displayName;
        this.regexStr = regex;

        try {
            fastPattern = Pattern.compile(regexStr);
        } catch (Throwable ex) {
            // fall back to Java's usual regex engine when RE2J cannot compile the expression
            try {
                // RE2J rejects constructs such as backreferences and lookaround that the Java
                // engine accepts. Construction fails with RegexPatternInvalidException only when
                // the Java engine rejects the expression too.
                pattern = java.util.regex.Pattern.compile(regexStr);
                fastPattern = null;
            } catch (PatternSyntaxException syntaxEx) {
                throw new RegexPatternInvalidException(syntaxEx.getLocalizedMessage());
            }
        }
    }

    private static StatelessPatternBase fromName(String name) throws RegexPatternInvalidException {
        // Splits at the first ";" only, so the regex may contain ";" but the display name cannot.
        // "Order;ORD-\d+" gives display "Order" and regex "ORD-\d+", and a name with no ";" is all
        // regex.
        int index = name.indexOf(';');
        if (index == -1) {
            return new RegexPattern("", name);
        }
        String displayName = name.substring(0, index);
        String regex = name.substring(index + 1);
        return new RegexPattern(displayName, regex);
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    @Override
    public String getName() {
        // The ";" is always written, even after an empty display name, and fromName then splits it
        // back at index 0.
        return BuiltInPatternNames.REGEX.toString() + displayName + ";" + regexStr;
    }

    @Override
    public boolean willCheckToken() {
        return true;
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        if (fastPattern != null) {
            // The whole token must match, including original case and punctuation. A hit is HIGH,
            // with the token redacted using 'X'; no match returns null rather than a NONE result.
            if (fastPattern.matcher(tok.termWithOriginalCaseAndPunct).matches()) {
                return new TokenWithConfidence(tok, Confidence.HIGH, redact(tok.termWithOriginalCaseAndPunct, 'X'));
            }
        } else {
            if (pattern.matcher(tok.termWithOriginalCaseAndPunct).matches()) {
                return new TokenWithConfidence(tok, Confidence.HIGH, redact(tok.termWithOriginalCaseAndPunct, 'X'));
            }
        }
        return null;
    }

    @Override
    protected Confidence checkToken(String term) {
        // tokens are matched in checkTok instead
        throw new UnsupportedOperationException("Regex called with lowercase token");
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getDisplayName() {
        return displayName.isEmpty() ? "Regex" : displayName;
    }

    @Override
    public String getDescription() {
        return regexStr.isEmpty() ? "Custom Regular Expression, only single word patterns supported" : regexStr;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.REGEX;
    }

}
