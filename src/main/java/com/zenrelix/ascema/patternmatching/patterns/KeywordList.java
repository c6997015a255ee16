/*
 * Matches a user-supplied list of keywords or phrases against tokens, ignoring case. Both
 * constructors lower-case the keywords with the root locale and load them into a ContextWords set.
 * checkTok asks that set whether the current token, with the preceding words, completes a stored
 * entry, and reports a hit at HIGH confidence with its text redacted with 'X'. The string hooks
 * checkToken and maybePart never match, so checkTok is the only path to a result.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A named list of keywords or phrases, typically read from a CSV file, that matches like Keyword.
 * The name is LISTKEYWORD, the display name, ';' and the keywords as one CSV line, so fromName
 * can rebuild the list from it. A list built by fromName keeps that name as given, so its results
 * carry the configured pattern name.
 */
public class KeywordList extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String displayName;

    private final List<String> keywords;

    private final ContextWords cw;

    public KeywordList(String displayName, List<String> keywords) {
        // The name is the prefix, the display name, ';' and the keywords joined with commas, e.g.
        // display name Colours with red and blue gives the prefix followed by "Colours;red,blue".
        this(BuiltInPatternNames.LISTKEYWORD.toString() + displayName + ";" + String.join(",", keywords),
                displayName, keywords);
    }

    private KeywordList(String name, String displayName, List<String> keywords) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.name = name;
        this.displayName = displayName;
        // Kept as a list, so getDescription counts duplicate keywords, while the set given to
        // ContextWords holds each distinct keyword once.
        this.keywords = new ArrayList<>();
        for (String k : keywords) {
            this.keywords.add(k.toLowerCase(Locale.ROOT));
        }
        this.cw = new ContextWords(new HashSet<>(this.keywords));
    }

    /**
     * @param name LISTKEYWORD&lt;display name&gt;;&lt;keywords as a CSV line&gt;
     * @throws ParseException when the name lacks the prefix or the ';'
     */
    public static KeywordList fromName(String name) throws ParseException {
        String prefix = BuiltInPatternNames.LISTKEYWORD.toString();
        if (!name.startsWith(prefix)) {
            throw new ParseException("Not a keyword list: " + name, 0);
        }
        String rest = name.substring(prefix.length());
        // The first ';' after the prefix ends the display name, so a display name cannot contain
        // ';'; e.g. rest "Colours;red,blue" gives sep 7, display name "Colours" and keyword text
        // "red,blue".
        int sep = rest.indexOf(';');
        if (sep < 0) {
            // The error offset points at where the display name should start.
            throw new ParseException("No ';' after the display name in " + name, prefix.length());
        }
        // The name is stored exactly as passed in rather than rebuilt, so getName returns the
        // configured pattern name.
        return new KeywordList(name, rest.substring(0, sep), KeywordListCsvHelper.parseCsv(rest.substring(sep + 1)));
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
    public boolean willCheckToken() {
        // Must stay true, because checkTok is the only place this pattern finds anything.
        return true;
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        // A null result means the token does not complete any stored keyword.
        Token ret = cw.isMatch(tok, lastNWords);
        if (ret != null) {
            return new TokenWithConfidence(ret, Confidence.HIGH, redact(ret.getOrigTermWithPunctuation(), 'X'));
        }
        return null;
    }

    @Override
    protected Confidence checkToken(String term) {
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> pastI) {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return "List of keywords or key-phrases loaded from a file (" + keywords.size() + " entries). All matching is case insensitive";
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.LISTKEYWORD;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
