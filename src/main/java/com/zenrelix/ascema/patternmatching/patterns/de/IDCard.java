/*
 * Flags a token as a possible German identity card number when it is either one lowercase letter
 * followed by eight digits or ten digits, and rates a match MEDIUM. build chooses caller-supplied
 * context words over the built-in set, and the constructor passes them to StatelessPatternBase
 * with a DummyValidator. maybePart always refuses, so numbers split across tokens are never
 * assembled.
 */
package com.zenrelix.ascema.patternmatching.patterns.de;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IDCard extends StatelessPatternBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Because matches() must consume the whole term, the alternation acts as two full-string
	 * choices: 'l01234567' (nine characters) or '0123456789' (ten). An upper-case first letter
	 * does not match.
	 */
	private static final Pattern pattern = Pattern.compile( "^[a-z]\\d{8}|\\d{10}$");
	
	private static final Set<String> contextWords = new HashSet<>();
	
	private static final Set<String> classifications = new HashSet<>();
	
	static {
		contextWords.add( "GERMANY");
		contextWords.add( "PERSONALAUSWEIS");
		contextWords.add( "IDENTITY CARD");
		contextWords.add( "Identifizierungsnummer");
		contextWords.add( "Ausweis");
		contextWords.add( "Identifikation");
		contextWords.add( "ID");

		classifications.add( "PII");
		classifications.add( "National Identification Number");
		classifications.add( "GDPR");
	}
	
	public static IDCard build( PatternContextWords cw) {		
		Set<String> context = IDCard.contextWords;
		
		// Caller words replace the defaults entirely.
		if ( cw.isHasWords())
			context = cw.getWords();
		
		return new IDCard( context);
	}
	
	private IDCard( Set<String> cw) {		
		super( new ContextWords( cw), new DummyValidator(), 0, "DE");
	}
	
	@Override
	public  Set<String> getDefaultContextWords() {
		return IDCard.contextWords;
	}
	
	@Override
	public Set<String> getTags() {
		return classifications;
	}
	
	@Override
	protected Confidence checkToken( String term) {
		// Nine is the length of the shorter alternative, so shorter terms skip the regex.
		if ( term.length() < 9)
			return Confidence.NONE;
		
		Matcher matcher = pattern.matcher( term);
		
		if ( matcher.matches())
			return Confidence.MEDIUM;
		
		return Confidence.NONE;
	}
	
	@Override
	protected boolean maybePart(String term, List<String> past) {
		return false;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.DE_ID_CARD.toString();
	}

	@Override
	public String getDisplayName() {
		return "Personalausweis";
	}

	@Override
	public String getDescription() {
		return "German Identity Card ( Personalausweis ) Number.";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}

}
