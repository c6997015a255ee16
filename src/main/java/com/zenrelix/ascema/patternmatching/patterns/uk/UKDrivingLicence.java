/*
 * Recognises UK driving licence numbers as single tokens of 16 to 18 word characters, scored
 * MEDIUM. build chooses the caller's or the default context words, and the constructor passes them
 * to the base with a UKDrivingLicenceValidator and country code GB. maybePart answers false for
 * every term, so numbers split over tokens are not assembled.
 */
package com.zenrelix.ascema.patternmatching.patterns.uk;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.UKDrivingLicenceValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UKDrivingLicence extends StatelessPatternBase
{
    private static final long serialVersionUID = 1L;
    
	/**
	 * \w accepts letters, digits and underscore. The regex checks only the length and this
	 * character class, not which kind of character sits at which position.
	 */
	private static final Pattern pattern =  Pattern.compile("^(?:\\w){16,18}$");

	private static final Set<String> contextWords = new HashSet<String>();
	private static final Set<String> classifications = new HashSet<String>();
	
	static {
		contextWords.add("DVLA");
        contextWords.add("driving");
        contextWords.add("licence");

		classifications.add("PII");
		classifications.add("Driving Licence Number");
		classifications.add("GDPR");
	}
		
	public static UKDrivingLicence build(PatternContextWords cw) {
		// Caller words replace the defaults entirely.
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new UKDrivingLicence(context);
	}
	
	private UKDrivingLicence(Set<String> contextWords)
    {
		super(new ContextWords(contextWords),new UKDrivingLicenceValidator(), 0,"GB");
    }

	
	public Set<String> getDefaultContextWords() {
		return contextWords;
	}

	public Set<String> getTags() {
		return classifications;
	}
	
	protected Confidence checkToken(String term) {
		// Terms under 16 characters can never match, so they skip the regex. Terms over 18 still
		// reach it and fail there.
		if (term.length() < 16) {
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
        return BuiltInPatternNames.UK_DRIVING.toString();
	}

	@Override
	public String getDisplayName() {
		return "UK Driving Licence";
	}

	@Override
	public String getDescription() {
        return "UK Driving Licence. Uses Checksum to improve confidence";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}

}
