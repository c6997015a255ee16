/*
 * Recognises Scottish Community Health Index numbers as single tokens. A token must hold ten
 * digits, optionally split 3-3-4 by hyphens or spaces. build chooses the caller's or the default
 * context words, and the constructor passes them to the base with a CHIValidator and country code
 * GB. checkToken only screens the shape and returns MEDIUM on a match.
 */
package com.zenrelix.ascema.patternmatching.patterns.uk;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.CHIValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CHINumber extends StatelessPatternBase 
{
    private static final long serialVersionUID = 1L;
	/**
	 * The two separators are tested independently, so mixed forms such as "123-456 7890" are
	 * accepted too.
	 */
	private static final Pattern pattern =  Pattern.compile("^\\d{3}[- ]?\\d{3}[- ]?\\d{4}$");  //Allow 111-111-1111 or 1111111111 or 111 111 1111

	private static final Set<String> contextWords = new HashSet<String>();
	private static final Set<String> classifications = new HashSet<String>();
	
	static {
        contextWords.add("CHI");
        contextWords.add("health");
		classifications.add("PII");
		classifications.add("Health Service Number");

	}
		
	public static CHINumber build(PatternContextWords cw) {
		// Caller words replace the defaults rather than adding to them.
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new CHINumber(context);
	}
	
	private CHINumber(Set<String> cw)
    {
		super(new ContextWords(cw), new CHIValidator(), 0,"GB");
    }
	
	public Set<String> getDefaultContextWords() {
		return contextWords;
	}

	public Set<String> getTags() {
		return classifications;
	}
	
	protected Confidence checkToken(String term) {
		// The shortest match is ten bare digits, so shorter terms are rejected before the regex
		// runs.
		if (term.length() < 10) {
            return Confidence.NONE;
        }
		final Matcher matcher = pattern.matcher(term);
		if (matcher.matches())
		{
			return Confidence.MEDIUM;
		}
		
		return Confidence.NONE;
	}

    /**
     * Answers false for every term, so the number is never assembled from its three groups
     * arriving as separate tokens.
     */
    @Override
    protected boolean maybePart(String term, List<String> past) {
    	return false;
    }
    
	@Override
	public String getName() {
        return BuiltInPatternNames.UK_CHI.toString();
	}

	@Override
	public String getDisplayName() {
		return "Scottish Community Health Index Number";
	}

	@Override
	public String getDescription() {
        return "Scottish Community Health Index Number (CHI). Validated with checksum";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}

}
