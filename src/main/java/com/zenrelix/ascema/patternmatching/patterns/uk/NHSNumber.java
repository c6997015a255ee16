/*
 * Recognises UK NHS numbers in two ways. checkToken accepts a single token of ten digits with
 * optional hyphen or space separators. maybePart lets the number be built from a 3-digit, 3-digit,
 * 4-digit token sequence. build chooses the caller's or the default context words, and the
 * constructor hands them to the base with an NHSNumberValidator, the value 3 and country code GB.
 */
package com.zenrelix.ascema.patternmatching.patterns.uk;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.NHSNumberValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NHSNumber extends StatelessPatternBase 
{
    private static final long serialVersionUID = 1L;
	/**
	 * Mixed separators such as "943-476 5919" also match, since each separator is optional on its
	 * own.
	 */
	private static final Pattern pattern =  Pattern.compile("^\\d{3}[- ]?\\d{3}[- ]?\\d{4}$");  //Allow 111-111-1111 or 1111111111 or 111 111 1111

	private static final Set<String> contextWords = new HashSet<String>();
	private static final Set<String> classifications = new HashSet<String>();
	
	static {
        contextWords.add("national health service");
        contextWords.add("nhs");
		contextWords.add("health");

		classifications.add("PII");
		classifications.add("Health Service Number");
	}
		
	public static NHSNumber build(PatternContextWords cw) {
		// Caller words replace the defaults entirely.
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new NHSNumber(context);
	}
	private NHSNumber(Set<String> contextWords)
    {
		super(new ContextWords(contextWords), new NHSNumberValidator(), 3,"GB");
    }
	
	public Set<String> getDefaultContextWords() {
		return contextWords;
	}

	public Set<String> getTags() {
		return classifications;
	}
	
	protected Confidence checkToken(String term) {
		// Ten bare digits is the shortest match, so shorter terms are rejected before the regex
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
     * Judges a token by how many parts are already held in past. For "943 476 5919", the tokens
     * "943" and "476" are seen with zero and one earlier parts and must be three digits. "5919" is
     * seen with two earlier parts and must be four digits.
     */
    @Override
    protected boolean maybePart(String term, List<String> past) {
    	if (past.isEmpty() || past.size() == 1) {
    		return term.length() == 3 && RegexHelpers.allDigits.matcher(term).matches();
    	}
    		// Any history of two or more parts asks for four digits; this method sets no upper
    		// limit on the size of past.
    		return  (term.length() == 4 && RegexHelpers.allDigits.matcher(term).matches());
    }
    
	@Override
	public String getName() {
        return BuiltInPatternNames.UK_NHS.toString();
	}

	@Override
	public String getDisplayName() {
		return "UK NHS Number";
	}

	@Override
	public String getDescription() {
        return "Matches UK NHS Number (3 digits  3 digits  4 digits with  hyphens). Validated with checksum";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}

}
