/*
 * Detects IPv4 addresses, with an optional CIDR suffix, each inside a single token. build chooses
 * either the caller's context words or the static defaults. The private constructor hands them to
 * StatelessPatternBase with an IPv4AddressValidator. checkToken screens each term with a length
 * floor and then the anchored regex. maybePart always refuses, so an address spread over several
 * tokens is never assembled.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.IPv4AddressValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class IPAll extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    private static final Pattern pattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\/(3[0-2]|[1-2]?\\d))?$");

    private static final Set<String> contextWords;

    private static final Set<String> classifications;

    static {
        contextWords = new HashSet<>();
        contextWords.add("ip");
        contextWords.add("internet protocol");
        contextWords.add("address");
        contextWords.add("server");
        contextWords.add("dns");
        classifications = new HashSet<>();
        classifications.add("PII");

    }

    public static IPAll build(PatternContextWords cw) {
        Set<String> context = contextWords;
        // Words supplied by the caller replace the defaults entirely rather than being added to
        // them.
        if (cw.isHasWords()) {
            context = cw.getWords();
        }
        return new IPAll(context);
    }

    private IPAll(Set<String> contextWords) {
        super(new ContextWords(contextWords), new IPv4AddressValidator(), 0, "");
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
        if (term.length() < 8) {
            return Confidence.NONE;
        }
        if (pattern.matcher(term).matches()) {
            return Confidence.HIGH;
        }
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.IP_ALL.toString();
    }

    @Override
    public String getDisplayName() {
        return "All IPv4 Addresses";
    }

    @Override
    public String getDescription() {
        return "All IPv4 Addresses including common internal addresses";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

}
