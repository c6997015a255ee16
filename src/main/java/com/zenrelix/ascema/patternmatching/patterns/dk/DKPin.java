/*
 * Detects a Danish personal identification number made of six digits, an optional separator and
 * four digits, and rates a single-token match HIGH. DKPinValidator and the context words go to
 * StatelessPatternBase. maybePart lets a six-digit leading group begin a space-separated sequence,
 * and decrementConfidenceForSpaceSeparatedMatches answers true for that case. build prefers
 * caller-supplied words over the built-in set.
 */
package com.zenrelix.ascema.patternmatching.patterns.dk;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DKPinValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DKPin extends StatelessPatternBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The separator may be a space, an ASCII hyphen, a non-breaking hyphen (U+2011), a minus sign
	 * (U+2212), an en dash (U+2013) or an em dash (U+2014), so '010190-1234', '010190–1234' and
	 * '0101901234' all match.
	 */
	private static final Pattern pattern = Pattern.compile( "^\\d{6}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}$");
	
	private static final Set<String> contextWords = new HashSet<>();
	
	private static final Set<String> classifications = new HashSet<>();
	
	static {
		contextWords.add( "Personal Identification Number");
		contextWords.add( "CPR");
		contextWords.add( "Det Centrale Personregister");
		contextWords.add( "Personnummer");
		
		classifications.add( "PII");
		classifications.add( "National Identification Number");
		classifications.add( "GDPR");
	}
	
	public static DKPin build( PatternContextWords cw) {		
		Set<String> context = DKPin.contextWords;
		
		if ( cw.isHasWords())
			context = cw.getWords();
		
		return new DKPin( context);
	}
	
	private DKPin( Set<String> cw) {		
		super( new ContextWords( cw), new DKPinValidator(), 2, "DK");
	}
	
	@Override
	public  Set<String> getDefaultContextWords() {
		return DKPin.contextWords;
	}
	
	@Override
	public Set<String> getTags() {
		return classifications;
	}
	
	@Override
	protected Confidence checkToken( String term) {
		// Ten is the length without a separator and so the shortest match.
		if ( term.length() < 10)
			return Confidence.NONE;
		
		Matcher matcher = pattern.matcher( term);
		
		if ( matcher.matches())
			return Confidence.HIGH;
		
		return Confidence.NONE;
	}
	
	/**
	 * Accepts '010190' only as the first fragment; any later fragment, including a four-digit tail
	 * such as '1234', is refused by this method.
	 */
	@Override
	protected boolean maybePart(String term, List<String> past) {
		// Only the leading six digit date part can start a space separated number
		return ( past.isEmpty() && RegexHelpers.allDigits.matcher( term).matches() && term.length() == 6);
	}
	
	@Override
	protected boolean decrementConfidenceForSpaceSeparatedMatches() {
		return true;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.DK_PIN.toString();
	}

	@Override
	public String getDisplayName() {
		return "Danish Personnummer";
	}

	@Override
	public String getDescription() {
		return "Danish Personal Identification number (CPR-nummer or personnummer).";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}

}
