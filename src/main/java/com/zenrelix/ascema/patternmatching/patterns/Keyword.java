/*
 * Matches user-supplied words or phrases, given as one comma-separated string, ignoring case. The
 * string is lowercased and split into a list, which is used for naming, and a ContextWords set,
 * which is used for matching. Matching happens in checkTok, which asks that ContextWords whether
 * the current token, together with the recent tokens, forms a hit. checkToken and maybePart are
 * fixed at NONE and false, and the base class gets an empty ContextWords and a DummyValidator.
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Keyword extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * The lowercased, unsplit input. It also ends the string from getName, so two instances built
     * from the same string share a name whatever their display names.
     */
    private final String keyword;

    private final List<String> keywordsList;

    private final String displayName;

    private final ContextWords cw;

    public Keyword(String displayName, String kWord) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.keyword = kWord.toLowerCase(Locale.ROOT);
        // String.split neither trims entries nor keeps trailing empty ones, so 'Foo, Bar,' yields
        // 'foo' and ' bar'. Duplicates stay in the list but collapse in the set built next.
        keywordsList = Arrays.asList(keyword.split(","));
        this.cw = new ContextWords(new HashSet(keywordsList));
        this.displayName = displayName;
    }

    public Keyword(String kWord) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.keyword = kWord.toLowerCase(Locale.ROOT);
        keywordsList = Arrays.asList(keyword.split(","));
        this.cw = new ContextWords(new HashSet(keywordsList));
        this.displayName = "";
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
        return true;
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        // isMatch gives back the matched token or null. A hit is always reported at HIGH
        // confidence, with its original text, punctuation included, redacted with 'X'.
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
        return BuiltInPatternNames.KEYWORD.toString() + keyword;
    }

    @Override
    public String getDisplayName() {
        if (!displayName.isEmpty()) {
            return displayName;
        }
        // With no display name, at most six keywords are joined with ' OR ', and '...' follows the
        // sixth only if more remain. Eight keywords a to h give 'Keyword a OR b OR c OR d OR e OR
        // f...', while exactly six get no ellipsis.
        int length = keywordsList.size();
        if (length == 1) {
            return "Keyword " + keyword;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("Keyword ");
            boolean first = true;
            int count = 0;
            for (String s : keywordsList) {
                count++;
                if (first) {
                    first = false;
                } else {
                    builder.append(" OR ");
                }
                builder.append(s);
                if (count > 5 && count != length) {
                    builder.append("...");
                    break;
                }
            }
            return builder.toString();
        }
    }

    @Override
    public String getDescription() {
        // With a display name set, the description shows the raw keyword string; without one, it
        // shows the general usage text.
        if (!displayName.isEmpty()) {
            return "Keyword " + keyword;
        }
        return "Comma separated keywords or Key-Phrase matcher, a word or phrase cannot contain punctuation other than spaces. You can use '*' at the end of a word to indicate a wildcard (e.g. Foo* will match FooFighters ). All matching is case insensitive";
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.KEYWORD;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

}
