package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.IPNotLocalValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class IPNotPrivate extends StatelessPatternBase {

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

    public static IPNotPrivate build(PatternContextWords cw) {
        Set<String> context = contextWords;
        // A caller set that has words replaces the defaults; otherwise the shared static set is
        // used.
        if (cw.isHasWords()) {
            context = cw.getWords();
        }
        return new IPNotPrivate(context);
    }

    private IPNotPrivate(Set<String> contextWords) {
        super(new ContextWords(contextWords), new IPNotLocalValidator(), 0, "");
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
        // Always false, so no address is built up from several tokens.
        return false;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.IP_EXCLUDE_PRIVATE.toString();
    }

    @Override
    public String getDisplayName() {
        return "External IPv4 Addresses";
    }

    @Override
    public String getDescription() {
        return "IPv4 Addresses except common internal and bogon addresses ( 192.168.x.x, 10.x.x.x, 172.16.x.x ).";
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

}
