/*
 * Recognises an eleven-digit German tax identifier in two ways: as one token laid out 2-3-3-3 with
 * optional space or hyphen separators, or as consecutive space-separated fragments that maybePart
 * accepts for the base class to assemble. checkToken reports HIGH on a regex match, and
 * DETaxIdValidator is handed to StatelessPatternBase together with the context words.
 * decrementConfidenceForSpaceSeparatedMatches answers true, which the other German patterns leave
 * unset. build picks caller words over the built-in set.
 */
package com.zenrelix.ascema.patternmatching.patterns.de;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DETaxIdValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DETaxId extends StatelessPatternBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Each separator is optional on its own and a trailing one is allowed, so '12345678901', '12
	 * 345-678901' and '12-345-678-901-' all match.
	 */
	private static final Pattern pattern = Pattern.compile( "^[0-9]{2}[- ]?[0-9]{3}[- ]?[0-9]{3}[- ]?[0-9]{3}[- ]?$");
	
	private static final Set<String> contextWords = new HashSet<>();
	
	private static final Set<String> classifications = new HashSet<>();
	
	static {
		contextWords.add( "Steueridentifikationsnummer");
		contextWords.add( "steuernummer");
		contextWords.add( "Steuerliche Identifikationsnummer");
		contextWords.add( "Persönliche Identificationsnummer");
		contextWords.add( "Identifikationsnummer");
		contextWords.add( "Steuer-IdNr");
		contextWords.add( "IdNr");
		contextWords.add( "SteuerID");
		contextWords.add( "tax");

		classifications.add( "PII");
		classifications.add( "Tax Identification Number");
		classifications.add( "GDPR");
	}
	
	public static DETaxId build( PatternContextWords cw) {		
		Set<String> context = DETaxId.contextWords;
		
		// A non-empty caller list replaces, not extends, the defaults.
		if ( cw.isHasWords())
			context = cw.getWords();
		
		return new DETaxId( context);
	}
	
	private DETaxId( Set<String> cw) {		
		super( new ContextWords( cw), new DETaxIdValidator(), 4, "DE");
	}
	
	@Override
	public  Set<String> getDefaultContextWords() {
		return DETaxId.contextWords;
	}
	
	@Override
	public Set<String> getTags() {
		return classifications;
	}
	
	@Override
	protected Confidence checkToken( String term) {
		// Eleven digits is the shortest possible match, so anything shorter skips the regex.
		if ( term.length() < 11)
			return Confidence.NONE;
		
		Matcher matcher = pattern.matcher( term);
		
		if ( matcher.matches())
			return Confidence.HIGH;
		
		return Confidence.NONE;
	}
	
	/**
	 * Worked through: the pieces '12', '345', '678' and '901' are accepted one by one, while '123'
	 * as the first piece or '45' as a later piece is refused.
	 */
	@Override
	protected boolean maybePart(String term, List<String> past) {
		// Space separated form: a leading group of two digits, then groups of three digits
		if ( past.isEmpty())
			return ( term.length() == 2 && RegexHelpers.allDigits.matcher( term).matches());
		
		else
			return ( term.length() == 3 && RegexHelpers.allDigits.matcher( term).matches());
	}
	
	@Override
	protected boolean decrementConfidenceForSpaceSeparatedMatches() {
		return true;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.DE_TAX_ID.toString();
	}

	@Override
	public String getDisplayName() {
		return "Steueridentifikationsnummer";
	}

	@Override
	public String getDescription() {
		return "German Tax ID Number";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}

}
