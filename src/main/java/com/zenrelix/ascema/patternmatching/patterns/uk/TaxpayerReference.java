/*
 * Recognises UK Unique Taxpayer References as single tokens of exactly ten digits, scored MEDIUM.
 * build chooses the caller's or the default context words, and the constructor passes them to the
 * base with a UKTaxRefValidator and country code GB. maybePart answers false for every term, so a
 * reference split over tokens is not assembled.
 */
package com.zenrelix.ascema.patternmatching.patterns.uk;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.UKTaxRefValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxpayerReference extends StatelessPatternBase 
{
    private static final long serialVersionUID = 1L;
	/**
	 * No separators are allowed: "1234567890" matches, but "12345 67890" does not.
	 */
	private static final Pattern pattern =  Pattern.compile("^\\d{10}$");

	private static final Set<String> contextWords = new HashSet<String>();
	private static final Set<String> classifications = new HashSet<String>();
	
	static {
        contextWords.add("UTR");
        contextWords.add("United Kingdom");
		contextWords.add("Taxpayer");
		contextWords.add("tax");
		
		classifications.add("PII");
		classifications.add("Tax Identification Number");
		classifications.add("GDPR");

	}
		
	public static TaxpayerReference build(PatternContextWords cw) {
		// Caller words replace the defaults entirely.
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new TaxpayerReference(context);
	}
	private TaxpayerReference(Set<String> cws)
    {
		super(new ContextWords(cws), new UKTaxRefValidator(), 0, "GB");
    }
	
	/**
	 * Returns the static set itself, so every caller sees the same set instance.
	 */
	public Set<String> getDefaultContextWords() {
		return contextWords;
	}

	public Set<String> getTags() {
		return classifications;
	}
	
	protected Confidence checkToken(String term) {
		// The regex needs exactly ten characters, so shorter terms stop here. Longer ones still
		// reach the regex and fail there.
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

    @Override
    protected boolean maybePart(String term, List<String> past) {
    	return false;
    }
    
	@Override
	public String getName() {
        return BuiltInPatternNames.UK_TAX_NUM.toString();
	}

	@Override
	public String getDisplayName() {
		return "UK Unique Taxpayer Reference";
	}

	@Override
	public String getDescription() {
        return "UK Unique Taxpayer Reference (10 digits). Validated with checksum";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	
	}

}
